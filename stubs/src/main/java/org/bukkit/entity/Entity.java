// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A plain entity: id, type, place and a few flags. Entities other than players live in their
 * World's entity list; remove() takes them out of it.
 */
public class Entity {

    private static final AtomicInteger NEXT_ENTITY_ID = new AtomicInteger(1);

    private final UUID uniqueId;
    private final int entityId = allocateEntityId();
    private final EntityType type;
    private Location location;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private float fallDistance;
    private final PersistentDataContainer persistentDataContainer = new PersistentDataContainer();

    public Entity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    protected Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    /** Stand-in bookkeeping: the server's entity id counter, shared with client-only entities (NPCs). */
    public static int allocateEntityId() {
        return NEXT_ENTITY_ID.getAndIncrement();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getEntityId() {
        return entityId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity; a non-player entity also moves to the target world's entity list. */
    public boolean teleport(Location target) {
        World from = getWorld();
        this.location = target.clone();
        World to = getWorld();
        if (!removed && type != EntityType.PLAYER && from != to) {
            if (from != null) {
                from.removeEntity(this);
            }
            if (to != null) {
                to.addEntity(this);
            }
        }
        return true;
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        World world = getWorld();
        if (world != null) {
            world.removeEntity(this);
        }
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    /** Legacy § text, kept as the same component customName(Component) would hold. */
    public void setCustomName(String name) {
        this.customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentDataContainer;
    }
}
