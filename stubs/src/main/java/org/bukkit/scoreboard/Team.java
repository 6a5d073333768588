// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {

    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private NamedTextColor color;
    private Component prefix = Component.empty();

    public Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void color(NamedTextColor color) {
        this.color = color;
    }

    public void prefix(Component prefix) {
        this.prefix = prefix;
    }

    public Component prefix() {
        return prefix;
    }

    public void addEntry(String entry) {
        entries.add(entry);
    }

    public Set<String> getEntries() {
        return entries;
    }
}
