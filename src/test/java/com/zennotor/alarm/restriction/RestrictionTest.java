/*
 * Tests the item restrictions loaded from config. An item carrying a banned enchantment level is
 * removed when an inventory closes or when the player joins, and a craft whose result is a banned
 * item is cancelled. Each test writes the lists, calls reload on the restriction manager, and only
 * then lets the player act.
 */
package com.zennotor.alarm.restriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class RestrictionTest extends AlarmTestBase {

    /**
     * Builds a diamond sword with Sharpness at the given level. The true flag lets the level go
     * past the normal enchantment maximum.
     */
    private static ItemStack sword(int sharpness) {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.addEnchant(Enchantment.SHARPNESS, sharpness, true);
        sword.setItemMeta(meta);
        return sword;
    }

    /**
     * Fires a craft event by hand, with the wanted result placed in slot 0 of a ten-slot grid. The
     * event has no holder and is clicked with the left button; the method returns whether any
     * listener cancelled it.
     */
    private boolean craft(Player player, Material result) {
        CraftingInventory grid = new CraftingInventory(null, 10, "Crafting");
        grid.setItem(0, new ItemStack(result));
        CraftItemEvent event = new CraftItemEvent(new InventoryView(grid, player.getInventory(), player), 0, ClickType.LEFT);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    // Job 32: an item with a banned enchantment is removed when the inventory closes; a banned craft is cancelled.
    @Test
    void bannedItemRemovedAndBannedCraftCancelled() {
        // With SHARPNESS:5 configured, the level 5 sword is removed below while the level 4 sword
        // is kept.
        config("restrictions.banned-enchantments", List.of("SHARPNESS:5"));
        config("restrictions.banned-craft-items", List.of("TNT"));
        plugin.getRestrictionManager().reload();
        run("join Alice");
        Player alice = player("Alice");
        alice.getInventory().setItem(0, sword(5));
        alice.getInventory().setItem(1, sword(4));
        // Opening a chest and then closing it runs the clean-up that happens on inventory close.
        alice.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        run("close Alice");
        assertNull(alice.getInventory().getItem(0));
        // The kept sword must still equal a freshly built level 4 sword, so it comes back
        // unchanged.
        assertEquals(sword(4), alice.getInventory().getItem(1));
        assertTrue(received("Alice").contains("A restricted item was removed"));

        assertTrue(craft(alice, Material.TNT));
        assertTrue(received("Alice").contains("Dieses Item darf nicht gecraftet werden."));
        // Sticks are not on the list, so crafting one is not cancelled.
        assertFalse(craft(alice, Material.STICK));
    }

    // Job 32: the clean-up also runs on join; malformed entries are skipped, the valid one still applies.
    @Test
    void bannedItemRemovedOnJoinAndBadEntriesSkipped() {
        // Only SHARPNESS:3 is well formed. A missing level, an unknown enchantment name and a
        // non-numeric level are each skipped, and the valid entry still applies.
        config("restrictions.banned-enchantments", List.of("SHARPNESS", "NOPE:1", "SHARPNESS:x", "SHARPNESS:3"));
        plugin.getRestrictionManager().reload();
        run("join Alice");
        player("Alice").getInventory().setItem(0, sword(3));
        player("Alice").getInventory().setItem(1, sword(2));
        // Quitting and joining again runs the clean-up that happens on join: the level 3 sword
        // goes and the level 2 sword stays.
        run("quit Alice", "join Alice");
        assertNull(player("Alice").getInventory().getItem(0));
        assertEquals(sword(2), player("Alice").getInventory().getItem(1));
    }
}
