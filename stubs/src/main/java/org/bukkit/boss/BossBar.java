// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** A boss bar; a player added while it is visible (or when it is made visible) receives its title. */
public class BossBar {

    private final String title;
    private final List<Player> players = new ArrayList<>();
    private boolean visible = true;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (visible) {
                player.receive("[bossbar] " + title);
            }
        }
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            players.forEach(player -> player.receive("[bossbar] " + title));
        }
        this.visible = visible;
    }
}
