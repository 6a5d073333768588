// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.enchantments;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The vanilla enchantments, one instance each, found by name. */
public final class Enchantment implements Serializable {

    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = new Enchantment("PROTECTION");
    public static final Enchantment FIRE_PROTECTION = new Enchantment("FIRE_PROTECTION");
    public static final Enchantment FEATHER_FALLING = new Enchantment("FEATHER_FALLING");
    public static final Enchantment BLAST_PROTECTION = new Enchantment("BLAST_PROTECTION");
    public static final Enchantment PROJECTILE_PROTECTION = new Enchantment("PROJECTILE_PROTECTION");
    public static final Enchantment RESPIRATION = new Enchantment("RESPIRATION");
    public static final Enchantment AQUA_AFFINITY = new Enchantment("AQUA_AFFINITY");
    public static final Enchantment THORNS = new Enchantment("THORNS");
    public static final Enchantment DEPTH_STRIDER = new Enchantment("DEPTH_STRIDER");
    public static final Enchantment FROST_WALKER = new Enchantment("FROST_WALKER");
    public static final Enchantment BINDING_CURSE = new Enchantment("BINDING_CURSE");
    public static final Enchantment SOUL_SPEED = new Enchantment("SOUL_SPEED");
    public static final Enchantment SWIFT_SNEAK = new Enchantment("SWIFT_SNEAK");
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS");
    public static final Enchantment SMITE = new Enchantment("SMITE");
    public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment("BANE_OF_ARTHROPODS");
    public static final Enchantment KNOCKBACK = new Enchantment("KNOCKBACK");
    public static final Enchantment FIRE_ASPECT = new Enchantment("FIRE_ASPECT");
    public static final Enchantment LOOTING = new Enchantment("LOOTING");
    public static final Enchantment SWEEPING_EDGE = new Enchantment("SWEEPING_EDGE");
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");
    public static final Enchantment SILK_TOUCH = new Enchantment("SILK_TOUCH");
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
    public static final Enchantment FORTUNE = new Enchantment("FORTUNE");
    public static final Enchantment POWER = new Enchantment("POWER");
    public static final Enchantment PUNCH = new Enchantment("PUNCH");
    public static final Enchantment FLAME = new Enchantment("FLAME");
    public static final Enchantment INFINITY = new Enchantment("INFINITY");
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("LUCK_OF_THE_SEA");
    public static final Enchantment LURE = new Enchantment("LURE");
    public static final Enchantment LOYALTY = new Enchantment("LOYALTY");
    public static final Enchantment IMPALING = new Enchantment("IMPALING");
    public static final Enchantment RIPTIDE = new Enchantment("RIPTIDE");
    public static final Enchantment CHANNELING = new Enchantment("CHANNELING");
    public static final Enchantment MULTISHOT = new Enchantment("MULTISHOT");
    public static final Enchantment QUICK_CHARGE = new Enchantment("QUICK_CHARGE");
    public static final Enchantment PIERCING = new Enchantment("PIERCING");
    public static final Enchantment DENSITY = new Enchantment("DENSITY");
    public static final Enchantment BREACH = new Enchantment("BREACH");
    public static final Enchantment WIND_BURST = new Enchantment("WIND_BURST");
    public static final Enchantment MENDING = new Enchantment("MENDING");
    public static final Enchantment VANISHING_CURSE = new Enchantment("VANISHING_CURSE");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    /** Any case, with or without "minecraft:"; null when unknown. */
    public static Enchantment getByName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        return BY_NAME.get(n);
    }

    /**
     * Deserializing gives back the one shared constant of the same name, so identity comparisons
     * keep working. Bukkit's Enchantment does not implement Serializable at all.
     */
    @Serial
    private Object readResolve() {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
