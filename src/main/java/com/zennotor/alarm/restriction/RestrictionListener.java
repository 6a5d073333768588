/*
 * Enforces the RestrictionManager's rules at three points. Each join and each inventory close
 * cleans the player's inventory, and a craft whose result type is banned is cancelled with a
 * message to the crafter.
 */
package com.zennotor.alarm.restriction;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Removes items with banned enchantments on join and inventory close, and blocks banned crafts.
 */
public class RestrictionListener implements Listener {

    private final MinecraftAlarm plugin;

    public RestrictionListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getRestrictionManager().cleanInventory(event.getPlayer());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Non-player human entities are skipped, since cleanInventory takes a Player.
        if (event.getPlayer() instanceof Player player) {
            plugin.getRestrictionManager().cleanInventory(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // The null check guards the result slot. Only the result's material decides, so every
        // recipe producing a banned material is stopped.
        if (event.getCurrentItem() != null && plugin.getRestrictionManager().isBannedCraft(event.getCurrentItem().getType())) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player) {
                MessageUtil.send(player, plugin, "&cDieses Item darf nicht gecraftet werden.");
            }
        }
    }
}
