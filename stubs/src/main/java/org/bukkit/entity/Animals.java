// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends Ageable {

    public Animals(EntityType type, Location location) {
        super(type, location);
    }
}
