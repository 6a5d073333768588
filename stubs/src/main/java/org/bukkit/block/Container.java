// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block with an inventory. The inventory is the block's own (kept by the World), not a copy. */
public class Container extends BlockState implements InventoryHolder {

    public Container(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        return getWorld().getContainerInventory(this);
    }
}
