// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_ATTACK_DAMAGE(1.0D);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Base value a new entity starts with (stand-in bookkeeping). */
    public double getDefaultValue() {
        return defaultValue;
    }
}
