/*
 * Holds one death's dropped items, together with the owner, the location, the death message,
 * optional chest and display-entity references, and an expiry measured from construction. The loot
 * is copied into the grave's own list, so later removals and clears change only that list and
 * never the caller's. A ttlMs of zero or less means the grave never expires.
 */
package com.zennotor.alarm.grave;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Grave {
    private final UUID owner;
    private final String ownerName;
    private final Location location;
    /**
     * Taking an item through removeLootItem shifts every later item down by one index.
     */
    private final List<ItemStack> loot;
    private final String deathMessage;
    /**
     * Wall-clock milliseconds taken when the grave is built. Both expiry checks count from this.
     */
    private final long createdAt;
    private final long ttlMs;
    /**
     * Display entities stored as a list. The single-id accessors treat only its first element.
     */
    private final List<UUID> displayEntityIds = new ArrayList<>();
    private Location chestLocation;

    public Grave(UUID owner, String ownerName, Location location, List<ItemStack> loot, String deathMessage, long ttlMs) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.location = location;
        this.loot = new ArrayList<>(loot);
        this.deathMessage = deathMessage;
        this.createdAt = System.currentTimeMillis();
        this.ttlMs = ttlMs;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns the grave's live list, so callers that clear or edit it change the grave's contents
     * directly.
     */
    public List<ItemStack> getLoot() {
        return loot;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getTtlMs() {
        return ttlMs;
    }

    public UUID getDisplayEntityId() {
        return displayEntityIds.isEmpty() ? null : displayEntityIds.get(0);
    }

    /**
     * Replaces all stored ids with at most one. Passing null leaves the list empty.
     */
    public void setDisplayEntityId(UUID id) {
        displayEntityIds.clear();
        if (id != null) {
            displayEntityIds.add(id);
        }
    }

    public List<UUID> getDisplayEntityIds() {
        // The live list, not a copy.
        return displayEntityIds;
    }

    public void setDisplayEntityIds(List<UUID> ids) {
        displayEntityIds.clear();
        if (ids != null) {
            displayEntityIds.addAll(ids);
        }
    }

    public Location getChestLocation() {
        return chestLocation;
    }

    public void setChestLocation(Location chestLocation) {
        this.chestLocation = chestLocation;
    }

    public boolean isExpired() {
        if (ttlMs <= 0) return false;
        return (System.currentTimeMillis() - createdAt) >= ttlMs;
    }

    public long getRemainingTimeMs() {
        // Remaining time is clamped at 0. For example, a ttlMs of 300000 after 310 s gives 0, not
        // a negative value.
        if (ttlMs <= 0) return -1; // No expiration
        long elapsed = System.currentTimeMillis() - createdAt;
        long remaining = ttlMs - elapsed;
        return remaining > 0 ? remaining : 0;
    }

    public String getFormattedTimeRemaining() {
        long remainingMs = getRemainingTimeMs();
        if (remainingMs < 0) return "∞"; // No expiration
        if (remainingMs == 0) return "expired";
        
        // Whole seconds are rounded down. For example, 125400 ms gives 125 s, which shows as "2m
        // 5s", and 45000 ms shows as "45s".
        long totalSeconds = remainingMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        } else {
            return seconds + "s";
        }
    }

    public ItemStack removeLootItem(int index) {
        // Returns null for an out-of-range index, so a stale index does not throw.
        if (index >= 0 && index < loot.size()) {
            return loot.remove(index);
        }
        return null;
    }

    public boolean hasLoot() {
        // Null and air stacks do not count as loot.
        return loot.stream().anyMatch(item -> item != null && !item.getType().isAir());
    }
}
