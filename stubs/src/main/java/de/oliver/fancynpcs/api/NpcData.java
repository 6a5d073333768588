// Stand-in of the FancyNpcs plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package de.oliver.fancynpcs.api;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import de.oliver.fancynpcs.api.utils.NpcEquipmentSlot;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** What an NPC is: name, creator, place, look and behaviour flags. */
public class NpcData {

    private final String name;
    private final UUID creator;
    private final Location location;
    private String displayName;
    private String skin;
    private boolean showInTab = true;
    private boolean spawnEntity = true;
    private boolean collidable = true;
    private boolean turnToPlayer;
    private float interactionCooldown;
    private final Map<NpcEquipmentSlot, ItemStack> equipment = new EnumMap<>(NpcEquipmentSlot.class);

    public NpcData(String name, UUID creator, Location location) {
        this.name = name;
        this.creator = creator;
        this.location = location;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public void setShowInTab(boolean showInTab) {
        this.showInTab = showInTab;
    }

    public void setSpawnEntity(boolean spawnEntity) {
        this.spawnEntity = spawnEntity;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public void setTurnToPlayer(boolean turnToPlayer) {
        this.turnToPlayer = turnToPlayer;
    }

    public void setInteractionCooldown(float seconds) {
        this.interactionCooldown = seconds;
    }

    public void addEquipment(NpcEquipmentSlot slot, ItemStack item) {
        equipment.put(slot, item);
    }
}
