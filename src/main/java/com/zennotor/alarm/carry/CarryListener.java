/*
 * Turns player gestures into CarryManager calls and cancels the vanilla action whenever the
 * manager takes over. A sneaking right-click with an empty main hand picks up an entity or block,
 * and a right-click on a block with a carried-entity item sets it down. Placing a carried-block
 * item is cancelled when the manager rejects it. Slot switches, hand swaps, hits and inventory
 * changes are passed on so the manager can release carries, block combat and keep a single carry.
 */
package com.zennotor.alarm.carry;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Connects the carry gestures to the CarryManager: sneak + right-click with an empty main hand
 * picks up, right-click or block placement puts down, switching the slot releases.
 */
public class CarryListener implements Listener {

    private final MinecraftAlarm plugin;

    public CarryListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // The event fires once per hand; only the main hand counts.
        if (event.getHand() != EquipmentSlot.HAND || !player.isSneaking() || !hasEmptyMainHand(player)) {
            return;
        }
        // The interaction is cancelled only when the manager accepted the pickup, so a refused
        // pickup lets the click proceed normally.
        if (plugin.getCarryManager().pickupEntity(player, event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractBlock(PlayerInteractEvent event) {
        // Without the hand check, the off-hand copy of this event would run the placement or
        // pickup a second time.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        CarryManager carry = plugin.getCarryManager();
        ItemStack hand = player.getInventory().getItemInMainHand();

        // A carried entity is set down on the clicked face, centred on the block.
        if (carry.isCarryEntityItem(hand)) {
            // Cancelling stops the held item's own right-click use, and the return keeps a placing
            // click from also being read as a pickup.
            event.setCancelled(true);
            // Clicking the top face of the block at 10,64,-3 targets 10.5,65,-2.5, the centre of
            // the block above.
            Location target = clicked.getRelative(event.getBlockFace()).getLocation().add(0.5, 0, 0.5);
            carry.placeCarriedEntity(player, hand, target);
            return;
        }
        // The pickup call comes after the cheap sneak and empty-hand checks, so the manager is
        // only asked on deliberate grabs.
        if (player.isSneaking() && hasEmptyMainHand(player) && carry.pickupBlock(player, clicked)) {
            event.setCancelled(true);
        }
    }

    // After the blockers and pre-alarm restrictions, so a placement they cancel restores nothing.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        CarryManager carry = plugin.getCarryManager();
        // Other items pass untouched; a carry-block item lands only when applyCarryBlockPlacement
        // returns true.
        if (carry.isCarryBlockItem(item) && !carry.applyCarryBlockPlacement(event.getPlayer(), event.getBlockPlaced(), item)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSlotSwitch(PlayerItemHeldEvent event) {
        // The slot being left is passed, not the new one.
        plugin.getCarryManager().releaseCarryOnSlotSwitch(event.getPlayer(), event.getPreviousSlot());
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        CarryManager carry = plugin.getCarryManager();
        // Both the item headed for the off hand and the one headed for the main hand are checked,
        // so no swap involving a carry item gets through.
        if (carry.isDisallowOffhand()
                && (carry.isCarryItem(event.getMainHandItem()) || carry.isCarryItem(event.getOffHandItem()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        plugin.getCarryManager().handleCombatBlock(event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            // The click result only lands after the event, so the check runs one tick later.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getCarryManager().enforceSingleCarry(player));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            // A picked-up item, like a click result, only reaches the inventory after the event,
            // so the same one-tick delay applies.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getCarryManager().enforceSingleCarry(player));
        }
    }

    private boolean hasEmptyMainHand(Player player) {
        return player.getInventory().getItemInMainHand().getType() == Material.AIR;
    }
}
