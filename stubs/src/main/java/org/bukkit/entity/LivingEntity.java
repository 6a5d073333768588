// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A plain living entity: health, attributes, potion effects and its last killer. */
public class LivingEntity extends Entity {

    private double health = 20.0D;
    private boolean invisible;
    private Player killer;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    /** Lowers health, never below 0; fires no event. */
    public void damage(double amount) {
        health = Math.max(0.0D, health - amount);
    }

    /** Every attribute exists, starting at its default value. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.getDefaultValue()));
    }

    /** Replaces any effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects.values());
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** Only the hurt animation; changes no state. */
    public void playHurtAnimation(float yaw) {
    }

    public Player getKiller() {
        return killer;
    }

    /** Set by whoever reports a kill (the console host), like the server does on a player kill. */
    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
