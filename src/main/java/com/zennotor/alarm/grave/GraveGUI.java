/*
 * Shows a Grave's loot in a 54-slot chest view. Slots 0 to 44 list the non-empty items packed
 * together in list order, and the bottom row holds filler panes plus buttons. The GUI registers
 * itself as the inventory's holder, so a click handler can find this object and pass clicks to
 * handleInventoryClick. create() must run before the inventory is shown, because the constructor
 * leaves it empty. Each click edits the Grave's loot list and then redraws from it, so the list
 * stays the single source of what is displayed.
 */
package com.zennotor.alarm.grave;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GraveGUI implements InventoryHolder {

    private final MinecraftAlarm plugin;
    private final GraveManager graveManager;
    private final Grave grave;
    private final UUID graveId;
    private final Inventory inventory;
    
    /**
     * Loot uses slots 0 to 44, which is 45 visible items. Slots 45 to 53 form the button row.
     */
    private static final int LOOT_START_SLOT = 0;
    private static final int LOOT_END_SLOT = 44;
    private static final int BUTTON_AREA_START = 45;

    public GraveGUI(MinecraftAlarm plugin, GraveManager graveManager, Grave grave, UUID graveId) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        this.grave = grave;
        this.graveId = graveId;
        this.inventory = Bukkit.createInventory(this, 54, "§6Grabstein Loot");
    }

    public Inventory create() {
        ItemStack grayPane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta paneMeta = grayPane.getItemMeta();
        if (paneMeta != null) {
            paneMeta.setDisplayName("§8");
            grayPane.setItemMeta(paneMeta);
        }
        // The filler goes in first. addButtons() then overwrites slots 45, 49 and 53.
        for (int i = BUTTON_AREA_START; i < 54; i++) {
            inventory.setItem(i, grayPane);
        }

        refreshLootArea();
        addButtons();
        return inventory;
    }

    private void addButtons() {
        ItemStack dropAll = new ItemStack(Material.RED_CONCRETE);
        ItemMeta dropMeta = dropAll.getItemMeta();
        if (dropMeta != null) {
            dropMeta.setDisplayName("§c§lAlles Droppen");
            dropMeta.setLore(Collections.singletonList("§7Alle Items hier fallen"));
            dropAll.setItemMeta(dropMeta);
        }
        inventory.setItem(BUTTON_AREA_START, dropAll);

        // Show despawn timer if grave has TTL
        if (grave.getTtlMs() > 0) {
            ItemStack timeDisplay = new ItemStack(Material.CLOCK);
            ItemMeta timeMeta = timeDisplay.getItemMeta();
            if (timeMeta != null) {
                timeMeta.setDisplayName("§e§lZeit verbleibend");
                timeMeta.setLore(Arrays.asList(
                        "§7" + grave.getFormattedTimeRemaining(),
                        "§7Grab despawnt wenn die",
                        "§7Zeit abläuft oder nicht",
                        "§7alles rausgenommen wurde"
                ));
                timeDisplay.setItemMeta(timeMeta);
            }
            inventory.setItem(BUTTON_AREA_START + 4, timeDisplay);
        }

        ItemStack confirm = new ItemStack(Material.LIME_CONCRETE);
        ItemMeta confirmMeta = confirm.getItemMeta();
        if (confirmMeta != null) {
            confirmMeta.setDisplayName("§a§lBestätigen");
            confirmMeta.setLore(Collections.singletonList("§7Grab schließen"));
            confirm.setItemMeta(confirmMeta);
        }
        inventory.setItem(BUTTON_AREA_START + 8, confirm);
    }

    public void handleInventoryClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Raw slots 54 and above belong to the player's own inventory, and negative values mean
        // clicks outside the window. Both are ignored here.
        if (slot < 0 || slot >= 54) return;
        Player player = (Player) event.getWhoClicked();
        if (slot >= LOOT_START_SLOT && slot <= LOOT_END_SLOT) {
            int lootIndex = resolveLootIndex(slot);
            // A click on an empty loot slot resolves to -1 and does nothing.
            if (lootIndex >= 0) {
                ItemStack item = grave.removeLootItem(lootIndex);
                if (item != null && !item.getType().isAir()) {
                    // Items that do not fit in the player's inventory are dropped at the player's
                    // feet, so nothing taken from the grave is lost.
                    Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                    for (ItemStack overflowItem : overflow.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), overflowItem);
                    }
                    refreshLootArea();
                    addButtons();
                    MessageUtil.send(player, plugin, "&eItem genommen!");
                }
            }
            return;
        }

        // Filler slots and the clock have no action.
        if (slot == BUTTON_AREA_START) {
            dropAllLoot(player);
        } else if (slot == BUTTON_AREA_START + 8) {
            confirmAndClose(player);
        }
    }

    private void dropAllLoot(Player player) {
        int itemsDropped = 0;
        // Iterates over a copy and clears the real list afterwards. Only non-air items are dropped
        // and counted.
        for (ItemStack item : new ArrayList<>(grave.getLoot())) {
            if (item != null && !item.getType().isAir()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
                itemsDropped++;
            }
        }
        grave.getLoot().clear();
        refreshLootArea();
        addButtons();
        MessageUtil.send(player, plugin, "&a" + itemsDropped + " Items gedroppt!");
    }

    private void confirmAndClose(Player player) {
        // The view is closed before the grave is removed.
        player.closeInventory();
        graveManager.removeGrave(graveId, true);
        MessageUtil.send(player, plugin, "&eGrab geschlossen!");
    }

    public UUID getGraveId() {
        return graveId;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Maps a visible slot back to its list index by skipping null and air exactly as
     * refreshLootArea does. For example, with loot [A, null, B], slot 1 shows B and resolves to
     * index 2.
     */
    private int resolveLootIndex(int clickedSlot) {
        int currentVisibleSlot = 0;
        for (int index = 0; index < grave.getLoot().size(); index++) {
            ItemStack item = grave.getLoot().get(index);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (currentVisibleSlot == clickedSlot) {
                return index;
            }
            currentVisibleSlot++;
            // Items beyond the 45th visible one are never shown, so they cannot be clicked.
            if (currentVisibleSlot > LOOT_END_SLOT) {
                return -1;
            }
        }
        return -1;
    }

    private void refreshLootArea() {
        for (int slot = LOOT_START_SLOT; slot <= LOOT_END_SLOT; slot++) {
            // The area is wiped first, so slots left empty after a removal don't keep stale items.
            inventory.setItem(slot, null);
        }
        int slot = LOOT_START_SLOT;
        for (ItemStack item : grave.getLoot()) {
            if (slot > LOOT_END_SLOT) {
                break;
            }
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Clones keep the grave's own stacks separate from the displayed copies.
            inventory.setItem(slot, item.clone());
            slot++;
        }
    }
}
