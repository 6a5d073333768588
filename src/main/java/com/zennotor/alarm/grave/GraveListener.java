/*
 * Turns Bukkit events into grave actions on GraveManager. A death with at least one non-air drop
 * becomes a grave holding copies of those items. Right-clicking a tagged hologram armor stand or
 * the grave chest goes through openGrave, which checks access and then either drops the loot or
 * shows a GraveGUI. Breaking a grave chest is cancelled, clicks inside a GraveGUI are handed to
 * the GUI, and closing the GUI removes a grave that has expired or been emptied.
 */
package com.zennotor.alarm.grave;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class GraveListener implements Listener {
    private final MinecraftAlarm plugin;
    private final GraveManager graveManager;

    public GraveListener(MinecraftAlarm plugin, GraveManager graveManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
    }

    /**
     * Runs at HIGHEST so other listeners have already changed the drop list, and deaths that are
     * already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!graveManager.isEnabled()) return;
        
        Player player = event.getEntity();
        // Null and air entries are removed and each stack is cloned, so the grave keeps its own
        // copies after the event's drop list is cleared below; toList() returns an unmodifiable
        // list.
        List<ItemStack> drops = event.getDrops().stream()
                .filter(item -> item != null && !item.getType().isAir())
                .map(ItemStack::clone)
                .toList();
        
        // A death with nothing to store, such as with an empty inventory, creates no grave and
        // leaves the event as it is.
        if (drops.isEmpty()) return;
        
        // createGrave returns null when the feature is off, and in that case the drops stay on the
        // event.
        Grave grave = graveManager.createGrave(player, drops, 
                event.getDeathMessage() != null ? event.getDeathMessage() : "Died");
        
        if (grave != null) {
            // Clear drops so items don't drop on ground. The grave stores items only, so the
            // experience still drops as usual.
            event.getDrops().clear();
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGraveInteract(PlayerInteractAtEntityEvent event) {
        Entity entity = event.getRightClicked();
        if (!(entity instanceof ArmorStand)) return;

        ArmorStand armorStand = (ArmorStand) entity;
        // Only armor stands tagged with grave_id by createHologramDisplay are handled, and every
        // other armor stand keeps its vanilla behaviour.
        if (!armorStand.getPersistentDataContainer().has(new NamespacedKey(plugin, "grave_id"), PersistentDataType.STRING)) return;

        // The event is cancelled before any lookup, so a tag that points to no tracked grave still
        // blocks the normal armor stand interaction.
        event.setCancelled(true);
        
        String rawGraveId = armorStand.getPersistentDataContainer().get(new NamespacedKey(plugin, "grave_id"), PersistentDataType.STRING);
        if (rawGraveId == null) return;

        // The tag holds the string written by createHologramDisplay and is parsed back into the
        // map key; a grave already removed leaves the click with no effect.
        Grave grave = graveManager.getGraveById(UUID.fromString(rawGraveId));
        if (grave == null) return;
        
        openGrave(event.getPlayer(), grave, UUID.fromString(rawGraveId));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGraveChestBreak(BlockBreakEvent event) {
        Grave grave = graveManager.getGraveByChest(event.getBlock().getLocation());
        if (grave == null) {
            return;
        }

        // The break is cancelled for every player, including the owner, so the chest only goes
        // away through GraveManager.removeGrave.
        event.setCancelled(true);
        MessageUtil.send(event.getPlayer(), plugin, "&cDieser Grabstein kann nicht abgebaut werden!");
    }

    /**
     * ignoreCancelled is false, so the grave still opens when another listener has already
     * cancelled the interaction.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onGraveChestInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once per hand; keeping only the main hand stops one click from
        // opening the grave twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        Grave grave = graveManager.getGraveByChest(event.getClickedBlock().getLocation());
        if (grave == null) {
            return;
        }

        // The id comes from an identity scan of the active graves, and null means the grave is no
        // longer tracked.
        UUID graveId = graveManager.getGraveId(grave);
        if (graveId == null) {
            return;
        }

        // Cancelling stops the placed chest block, which holds nothing itself, from opening its
        // own inventory.
        event.setCancelled(true);
        openGrave(event.getPlayer(), grave, graveId);
    }

    @EventHandler
    public void onGraveGUIClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        // GraveGUI is the holder of its inventories, and that is how they are told apart from all
        // other inventories.
        if (!(holder instanceof GraveGUI)) return;

        GraveGUI gui = (GraveGUI) holder;
        // The click is cancelled before it is passed on, so no item moves unless
        // handleInventoryClick moves it.
        event.setCancelled(true);
        gui.handleInventoryClick(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GraveGUI)) return;

        GraveGUI gui = (GraveGUI) holder;
        // The GUI carries only the grave id; a null result means the grave was already removed,
        // for example by the cleanup task, and nothing more happens.
        Grave grave = graveManager.getGraveById(gui.getGraveId());
        
        // Expired grave: remove it and drop the remaining loot
        if (grave != null && grave.isExpired()) {
            graveManager.removeGrave(gui.getGraveId(), true);
            NotificationUtil.broadcast(plugin, "announcements", "&6[&eGrave&6] Grab despawnt.");
        }
        // If GUI was closed but all items were already taken
        else if (grave != null && !grave.hasLoot()) {
            graveManager.removeGrave(gui.getGraveId(), false);
            NotificationUtil.broadcast(plugin, "announcements", "&6[&eGrave&6] Grab despawnt.");
        }
    }

    public void updateHolograms() {
        graveManager.updateAllHolograms();
    }

    /**
     * Used by both open paths. Access is checked first; interaction-type 0 removes the grave and
     * drops its loot at once, and any other value, including the default 1, opens a new GraveGUI.
     */
    private void openGrave(Player player, Grave grave, UUID graveId) {
        if (!graveManager.canPlayerAccess(player, grave)) {
            MessageUtil.send(player, plugin, "&cDu hast keinen Zugriff auf diesen Grabstein!");
            return;
        }

        int interactionType = graveManager.getInteractionType();

        if (interactionType == 0) {
            graveManager.removeGrave(graveId, true);
            MessageUtil.send(player, plugin, "&6Loot wurde gedroppt!");
            return;
        }

        GraveGUI gui = new GraveGUI(plugin, graveManager, grave, graveId);
        player.openInventory(gui.create());
        MessageUtil.send(player, plugin, "&6Grabstein geöffnet!");
    }
}
