// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Double chests are not modelled, so a chest's own inventory is its whole inventory. */
public class Chest extends Container {

    public Chest(Block block) {
        super(block);
    }

    public Inventory getBlockInventory() {
        return getInventory();
    }
}
