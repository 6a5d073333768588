// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The server's name ban list: banned names with their reason. */
public class BanList {

    public enum Type {
        NAME
    }

    private final Map<String, String> reasons = new LinkedHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target.toLowerCase(Locale.ROOT), reason);
    }

    public boolean isBanned(String target) {
        return reasons.containsKey(target.toLowerCase(Locale.ROOT));
    }

    public void pardon(String target) {
        reasons.remove(target.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: the reason a banned name is refused with, or null. */
    public String getReason(String target) {
        return reasons.get(target.toLowerCase(Locale.ROOT));
    }
}
