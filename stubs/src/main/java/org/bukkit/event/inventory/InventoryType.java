// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.event.inventory;

/** The kind of an inventory (Inventory.getType()). */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING, WORKBENCH
}
