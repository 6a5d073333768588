/*
 * Keeps the live graves in memory and owns their world objects: a chest block placed near the
 * death spot, and a column of invisible marker armor stands showing the owner, the wrapped death
 * message, the loot count and, when a TTL is set, the remaining time. createGrave registers a
 * grave under a random UUID, places the chest and spawns the hologram; removeGrave undoes all
 * three and can drop the remaining loot. startTasks schedules two repeating main-thread tasks, one
 * removing expired graves and one pruning empty loot slots and refreshing holograms, and stopTasks
 * cancels them. The feature switch, access rule, interaction type and TTL are read from the plugin
 * on each call.
 */
package com.zennotor.alarm.grave;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.AlarmPrefix;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class GraveManager {
    private final MinecraftAlarm plugin;
    /**
     * Maps grave id to grave and is used for iteration, expiry and finding the id of a grave.
     * graveIdMap holds the same entries; both are written in createGrave and cleared in
     * removeGrave.
     */
    private final Map<UUID, Grave> activeGraves;
    /**
     * An entry is added for each spawned armor stand and removed in removeDisplayEntities, so each
     * respawn replaces the old stand ids.
     */
    private final Map<UUID, UUID> graveDisplays; // Display Entity UUID -> Grave UUID
    private final Map<UUID, Grave> graveIdMap; // Grave UUID -> Grave
    /**
     * Both task handles stay null until startTasks runs, which is why stopTasks checks them.
     */
    private BukkitTask cleanupTask;
    private BukkitTask hologramUpdateTask;

    public GraveManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        this.activeGraves = new HashMap<>();
        this.graveDisplays = new HashMap<>();
        this.graveIdMap = new HashMap<>();
    }

    /**
     * Cleanup runs every 20 ticks, which is one second, and both tasks are synchronous timers, so
     * they use the unsynchronized maps on the same thread as the event handlers.
     */
    public void startTasks() {
        // Task to remove expired graves
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpiredGraves, 20L, 20L);
        
        // Task to update hologram displays
        hologramUpdateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllHolograms, 10L, 10L); // Every 0.5 seconds
    }

    public void stopTasks() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        if (hologramUpdateTask != null) {
            hologramUpdateTask.cancel();
        }
    }

    /**
     * Returns null only when the feature is off. The grave location is snapped to the block the
     * player stands in, and the chest may end up on another block chosen by placeGraveChest.
     */
    public Grave createGrave(Player player, List<ItemStack> loot, String deathMessage) {
        if (!isEnabled()) return null;

        Location graveLocation = player.getLocation().getBlock().getLocation();
        long ttlMs = getTtlMs();

        Grave grave = new Grave(player.getUniqueId(), player.getName(), 
                graveLocation, loot, deathMessage, ttlMs);

        UUID graveId = UUID.randomUUID();
        activeGraves.put(graveId, grave);
        graveIdMap.put(graveId, grave);

        Location chestLocation = placeGraveChest(graveLocation);
        grave.setChestLocation(chestLocation);

        // Adding 0.5 on X and Z centres the hologram over the block; the grave location is used
        // only when no chest location was returned.
        Location hologramAnchor = chestLocation != null
                ? chestLocation.clone().add(0.5, 0.0, 0.5)
                : graveLocation.clone().add(0.5, 0.0, 0.5);
        createHologramDisplay(hologramAnchor, grave, graveId);

        NotificationUtil.broadcast(plugin, "announcements", 
                "&6[&eGrave&6] &e" + player.getName() + " &6hat einen Grabstein hinterlassen.");

        return grave;
    }

    /**
     * Any earlier stands of the grave are removed first, so a respawn never leaves duplicates.
     * Line i sits 2.45 - i * 0.28 above the anchor, so four lines land at 2.45, 2.17, 1.89 and
     * 1.61, with the first line on top.
     */
    private void createHologramDisplay(Location location, Grave grave, UUID graveId) {
        if (location == null || location.getWorld() == null) {
            return;
        }

        removeDisplayEntities(grave);
        List<String> lines = buildHologramLines(grave);
        List<UUID> displayIds = new ArrayList<>();
        double startY = 2.45;
        double step = 0.28;

        for (int i = 0; i < lines.size(); i++) {
            // The stand is set up inside the spawn callback, so it is already invisible, without
            // gravity and a marker when it enters the world.
            ArmorStand armorStand = location.getWorld().spawn(
                    location.clone().add(0, startY - (i * step), 0), ArmorStand.class,
                    as -> {
                        as.setVisible(false);
                        as.setGravity(false);
                        as.setSmall(true);
                        as.setMarker(true);
                        as.setCanPickupItems(false);
                    }
            );

            Component component = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(lines.get(i)));
            armorStand.customName(component);
            armorStand.setCustomNameVisible(true);
            // GraveListener reads this tag to map a right-clicked stand back to its grave.
            armorStand.getPersistentDataContainer().set(new NamespacedKey(plugin, "grave_id"), PersistentDataType.STRING, graveId.toString());

            displayIds.add(armorStand.getUniqueId());
            graveDisplays.put(armorStand.getUniqueId(), graveId);
        }

        grave.setDisplayEntityIds(displayIds);
    }

    /**
     * Renames the existing stands when it can. The whole column is respawned when the line count
     * differs or any stored id no longer resolves to a valid armor stand, for example after that
     * entity was removed.
     */
    public void updateHologramDisplay(UUID graveId, Grave grave) {
        if (grave == null) {
            return;
        }

        List<String> lines = buildHologramLines(grave);
        List<UUID> displayIds = grave.getDisplayEntityIds();
        boolean recreate = displayIds.size() != lines.size();

        if (!recreate) {
            for (UUID displayId : displayIds) {
                Entity entity = Bukkit.getEntity(displayId);
                if (!(entity instanceof ArmorStand) || !entity.isValid()) {
                    recreate = true;
                    break;
                }
            }
        }

        if (recreate) {
            Location anchor = grave.getChestLocation() != null
                    ? grave.getChestLocation().clone().add(0.5, 0.0, 0.5)
                    : grave.getLocation().clone().add(0.5, 0.0, 0.5);
            createHologramDisplay(anchor, grave, graveId);
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            Entity entity = Bukkit.getEntity(displayIds.get(i));
            if (!(entity instanceof ArmorStand)) {
                continue;
            }

            ArmorStand armorStand = (ArmorStand) entity;
            Component component = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(lines.get(i)));
            armorStand.customName(component);
            armorStand.setCustomNameVisible(true);
        }
    }

    public Grave getGraveByDisplayEntity(UUID displayEntityId) {
        UUID graveId = graveDisplays.get(displayEntityId);
        if (graveId == null) return null;
        return graveIdMap.get(graveId);
    }

    public Grave getGraveById(UUID graveId) {
        return graveIdMap.get(graveId);
    }

    /**
     * Linear scan that compares by reference, not equals, so it finds the id of this exact
     * instance; the cost grows with the number of active graves.
     */
    public UUID getGraveId(Grave target) {
        for (Map.Entry<UUID, Grave> entry : activeGraves.entrySet()) {
            if (entry.getValue() == target) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Both maps are cleared before the null check, so a second call for the same id, such as a GUI
     * close after the cleanup task, does nothing further and sends no broadcast.
     */
    public void removeGrave(UUID graveId, boolean dropLoot) {
        Grave grave = activeGraves.remove(graveId);
        graveIdMap.remove(graveId);
        
        if (grave == null) return;

        removeDisplayEntities(grave);
        removeGraveChest(grave);
        
        // Loot drops at the chest, or at the grave location when there is no chest, offset by 0.5,
        // 0.2, 0.5 to the block's centre just above its floor.
        if (dropLoot && grave.hasLoot()) {
            Location graveLocation = grave.getChestLocation() != null ? grave.getChestLocation() : grave.getLocation();
            for (ItemStack item : grave.getLoot()) {
                if (item == null || item.getType().isAir() || graveLocation.getWorld() == null) {
                    continue;
                }

                graveLocation.getWorld().dropItemNaturally(graveLocation.clone().add(0.5, 0.2, 0.5), item);
            }
        }

        NotificationUtil.broadcast(plugin, "announcements", "&6[&eGrave&6] Grabstein despawnt.");
    }

    /**
     * Expired ids are collected first because removeGrave removes entries from activeGraves, which
     * would break the loop over it. While the feature is off this task removes nothing, so graves
     * stay until it is switched back on.
     */
    private void cleanupExpiredGraves() {
        if (!isEnabled()) return;

        List<UUID> toRemove = new ArrayList<>();
        
        for (Map.Entry<UUID, Grave> entry : activeGraves.entrySet()) {
            if (entry.getValue().isExpired()) {
                toRemove.add(entry.getKey());
            }
        }

        for (UUID graveId : toRemove) {
            removeGrave(graveId, true); // Drop loot when TTL expires
        }
    }

    /**
     * Returns the map's live values view, so it reflects later additions and removals.
     */
    public Collection<Grave> getActiveGraves() {
        return activeGraves.values();
    }

    public void removeAllGraves(boolean dropLoot) {
        // Loops over a copy of the keys because removeGrave changes activeGraves.
        for (UUID graveId : new ArrayList<>(activeGraves.keySet())) {
            removeGrave(graveId, dropLoot);
        }
    }

    public List<Grave> getGravesByPlayer(UUID playerUUID) {
        List<Grave> playerGraves = new ArrayList<>();
        for (Grave grave : activeGraves.values()) {
            if (grave.getOwner().equals(playerUUID)) {
                playerGraves.add(grave);
            }
        }
        return playerGraves;
    }

    // Configuration methods
    public boolean isEnabled() {
        return plugin.getPremiumManager().isFeatureActive("graves.enabled");
    }

    /**
     * A value of 0 makes opening a grave drop its loot, and any other value opens the GUI; the
     * default is 1.
     */
    public int getInteractionType() {
        return plugin.getConfig().getInt("graves.interaction-type", 1);
    }

    public boolean canAnyPlayerAccess() {
        return plugin.getConfig().getBoolean("graves.allow-any-player-access", false);
    }

    /**
     * A null player or grave is always refused. With allow-any-player-access every player passes;
     * otherwise only the owner's UUID matches.
     */
    public boolean canPlayerAccess(Player player, Grave grave) {
        if (player == null || grave == null) {
            return false;
        }

        if (canAnyPlayerAccess()) {
            return true;
        }

        return player.getUniqueId().equals(grave.getOwner());
    }

    /**
     * Zero or negative minutes give 0, which the hologram treats as having no countdown; 5 minutes
     * gives 5 * 60 * 1000 = 300000 ms.
     */
    public long getTtlMs() {
        int minutes = plugin.getConfig().getInt("graves.ttl-minutes", 0);
        return minutes <= 0 ? 0 : minutes * 60 * 1000L;
    }

    public UUID getGraveIdByDisplay(UUID displayEntityId) {
        return graveDisplays.get(displayEntityId);
    }

    /**
     * Linear scan over the active graves; a grave without a chest location never matches.
     */
    public Grave getGraveByChest(Location blockLocation) {
        if (blockLocation == null) {
            return null;
        }

        for (Grave grave : activeGraves.values()) {
            if (isSameBlock(grave.getChestLocation(), blockLocation)) {
                return grave;
            }
        }

        return null;
    }

    public void updateAllHolograms() {
        // Loops over a copy of the map. Loot is pruned before each display update, so the loot
        // line counts only real items.
        for (Map.Entry<UUID, Grave> entry : new HashMap<>(activeGraves).entrySet()) {
            syncVisibleLoot(entry.getValue());
            updateHologramDisplay(entry.getKey(), entry.getValue());
        }
    }

    private void syncVisibleLoot(Grave grave) {
        // Removes null and air entries from the grave's own loot list, for example slots emptied
        // through the GUI.
        grave.getLoot().removeIf(item -> item == null || item.getType().isAir());
    }

    /**
     * The order is fixed: owner, then one or more death message lines, then the loot count, and
     * the remaining time only when a TTL is set.
     */
    private List<String> buildHologramLines(Grave grave) {
        List<String> lines = new ArrayList<>();
        lines.add("&6Grab von &f" + grave.getOwnerName());
        String deathMessage = sanitizeDeathMessage(grave.getDeathMessage());

        for (String wrappedLine : wrapMessageForHologram(deathMessage, 36)) {
            lines.add("&f" + wrappedLine);
        }

        lines.add("&7Loot: &f" + grave.getLoot().size() + " Items");

        if (grave.getTtlMs() > 0) {
            lines.add("&7Zeit: &a" + grave.getFormattedTimeRemaining());
        }

        return lines;
    }

    /**
     * Colours are applied through MessageUtil.color and then removed with stripColor. A leading
     * plugin prefix is then cut off whatever its case, and a blank result becomes the fallback
     * text.
     */
    private String sanitizeDeathMessage(String rawMessage) {
        String message = rawMessage == null ? "" : rawMessage;
        message = ChatColor.stripColor(MessageUtil.color(message));
        if (message == null) {
            message = "";
        }

        String prefix = ChatColor.stripColor(AlarmPrefix.get(plugin));
        if (prefix != null && !prefix.isBlank()) {
            String normalizedMessage = message.toLowerCase(Locale.ROOT);
            String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
            if (normalizedMessage.startsWith(normalizedPrefix)) {
                // Cuts by the length of the prefix as written, which relies on its lowercase form
                // having the same length.
                message = message.substring(prefix.length()).stripLeading();
            }
        }

        return message.isBlank() ? "Gestorben" : message;
    }

    /**
     * Greedy word wrap with one space between words. With maxLength 36, a 30-character line plus a
     * 6-letter word needs 30 + 1 + 6 = 37, so the word starts a new line. A word longer than the
     * limit first flushes the current line and is then split into chunks, so an 80-character word
     * gives lines of 36, 36 and 8.
     */
    private List<String> wrapMessageForHologram(String text, int maxLength) {
        List<String> wrapped = new ArrayList<>();
        if (text == null || text.isBlank()) {
            wrapped.add("Gestorben");
            return wrapped;
        }

        // A leading blank gives an empty first token, and that token adds nothing to the empty
        // builder.
        String[] words = text.split("\\s+");
        StringBuilder current = new StringBuilder();

        for (String word : words) {
            if (word.length() > maxLength) {
                if (current.length() > 0) {
                    wrapped.add(current.toString());
                    current = new StringBuilder();
                }

                for (int start = 0; start < word.length(); start += maxLength) {
                    int end = Math.min(start + maxLength, word.length());
                    wrapped.add(word.substring(start, end));
                }
                continue;
            }

            int additionalLength = current.length() == 0 ? word.length() : word.length() + 1;
            if (current.length() + additionalLength > maxLength) {
                wrapped.add(current.toString());
                current = new StringBuilder(word);
            } else {
                if (current.length() > 0) {
                    current.append(' ');
                }
                current.append(word);
            }
        }

        if (current.length() > 0) {
            wrapped.add(current.toString());
        }

        if (wrapped.isEmpty()) {
            wrapped.add("Gestorben");
        }

        return wrapped;
    }

    /**
     * Loops over a copy of the ids. It removes each entity that still exists, drops its
     * graveDisplays entry even when the entity is already gone, and then empties the grave's id
     * list.
     */
    private void removeDisplayEntities(Grave grave) {
        for (UUID displayId : new ArrayList<>(grave.getDisplayEntityIds())) {
            Entity display = Bukkit.getEntity(displayId);
            if (display != null && display.isValid()) {
                display.remove();
            }
            graveDisplays.remove(displayId);
        }
        grave.getDisplayEntityIds().clear();
    }

    /**
     * Tries three places in order: from the death block down 10 blocks for the first open block
     * resting on solid ground, then up to 5 blocks above for any open block, and finally the block
     * just above, whatever is there. For example, a death at y 64 over air with solid ground at y
     * 60 puts the chest at y 61. Blocks are set without physics updates.
     */
    private Location placeGraveChest(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        Block start = location.getBlock();

        for (int offsetY = 0; offsetY >= -10; offsetY--) {
            Block current = start.getRelative(0, offsetY, 0);
            Block below = start.getRelative(0, offsetY - 1, 0);

            // The block below must be neither passable nor air, so the chest stands on a solid
            // block.
            if (!isChestPlaceable(current) || below.isPassable() || below.getType().isAir()) {
                continue;
            }

            current.setType(Material.CHEST, false);
            return current.getLocation();
        }

        for (int offsetY = 1; offsetY <= 5; offsetY++) {
            Block block = start.getRelative(0, offsetY, 0);
            if (isChestPlaceable(block)) {
                block.setType(Material.CHEST, false);
                return block.getLocation();
            }
        }

        Block fallback = start.getRelative(0, 1, 0);
        fallback.setType(Material.CHEST, false);
        return fallback.getLocation();
    }

    /**
     * Open means air or a passable block, which the chest then replaces.
     */
    private boolean isChestPlaceable(Block block) {
        return block.getType().isAir() || block.isPassable();
    }

    /**
     * The block is cleared only while it is still a chest; a block that has become something else
     * is left as it is.
     */
    private void removeGraveChest(Grave grave) {
        if (grave.getChestLocation() == null || grave.getChestLocation().getWorld() == null) {
            return;
        }

        Block block = grave.getChestLocation().getBlock();
        if (block.getType() == Material.CHEST) {
            block.setType(Material.AIR, false);
        }
    }

    /**
     * Compares the world and the integer block coordinates, so two locations inside the same block
     * match whatever their fractions. A null or world-less location never matches.
     */
    private boolean isSameBlock(Location first, Location second) {
        if (first == null || second == null || first.getWorld() == null || second.getWorld() == null) {
            return false;
        }

        return first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }
}
