// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.block;

public class Chest extends Container {

    public Chest(Block block) {
        super(block);
    }
}
