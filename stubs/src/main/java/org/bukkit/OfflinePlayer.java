// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    /** The online player with this UUID, or null. */
    default Player getPlayer() {
        return Bukkit.getPlayer(getUniqueId());
    }
}
