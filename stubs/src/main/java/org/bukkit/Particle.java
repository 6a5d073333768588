// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

/** The particles the plug-in names plus common ones a config file may name. */
public enum Particle {
    FLAME, SOUL_FIRE_FLAME, SMOKE, LARGE_SMOKE, CLOUD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, HEART, CRIT,
    ENCHANTED_HIT, ENCHANT, WITCH, PORTAL, END_ROD, DRAGON_BREATH, LAVA, DRIPPING_WATER, SPLASH, NOTE, HAPPY_VILLAGER,
    ANGRY_VILLAGER, SOUL, SNOWFLAKE, DAMAGE_INDICATOR, TOTEM_OF_UNDYING
}
