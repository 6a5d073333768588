// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A crafting grid: slot 0 is the result, the slots after it the matrix (4 for a player, 9 for a table). */
public class CraftingInventory extends Inventory {

    public CraftingInventory(InventoryHolder holder, int size, String title) {
        super(holder, size, title);
    }

    /** A player's own 2x2 grid (5 slots) or a crafting table (10 slots). */
    @Override
    public InventoryType getType() {
        return getSize() == 5 ? InventoryType.CRAFTING : InventoryType.WORKBENCH;
    }
}
