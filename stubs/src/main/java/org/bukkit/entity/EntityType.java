// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import java.util.function.BiFunction;

import org.bukkit.Location;

public enum EntityType {
    PLAYER(Player.class, null),
    ARMOR_STAND(ArmorStand.class, (type, loc) -> new ArmorStand(loc)),
    VILLAGER(Villager.class, (type, loc) -> new Villager(loc)),
    ITEM(Item.class, null),
    FIREWORK_ROCKET(Firework.class, (type, loc) -> new Firework(loc)),
    END_CRYSTAL(Entity.class, Entity::new),
    ARROW(Projectile.class, Projectile::new),
    COW(Animals.class, Animals::new),
    PIG(Animals.class, Animals::new),
    SHEEP(Animals.class, Animals::new),
    CHICKEN(Animals.class, Animals::new),
    WITHER(LivingEntity.class, LivingEntity::new),
    ENDER_DRAGON(LivingEntity.class, LivingEntity::new),
    WARDEN(LivingEntity.class, LivingEntity::new),
    ELDER_GUARDIAN(LivingEntity.class, LivingEntity::new);

    private final Class<? extends Entity> entityClass;
    private final BiFunction<EntityType, Location, Entity> factory;

    EntityType(Class<? extends Entity> entityClass, BiFunction<EntityType, Location, Entity> factory) {
        this.entityClass = entityClass;
        this.factory = factory;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    /**
     * Stand-in bookkeeping for World.spawn/spawnEntity: a new plain entity of this type at the
     * location (not yet added to any world). Players and items are not spawnable this way.
     */
    public Entity create(Location location) {
        if (factory == null) {
            throw new IllegalArgumentException("Cannot spawn entity of type " + this);
        }
        return factory.apply(this, location);
    }
}
