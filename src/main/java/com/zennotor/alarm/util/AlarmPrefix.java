/*
 * Builds the configured colored prefix and puts it in front of outgoing messages. The custom
 * template is used only when the premium feature and its config flag are both on.
 */
package com.zennotor.alarm.util;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.plugin.java.JavaPlugin;

public final class AlarmPrefix {
    private AlarmPrefix() {
    }

    /**
     * Returns an empty string when prefix.enabled is false, so apply then yields just the colored
     * message. A null template also falls back to empty.
     */
    public static String get(JavaPlugin plugin) {
        boolean enabled = plugin.getConfig().getBoolean("prefix.enabled", true);
        if (!enabled) {
            return "";
        }

        String template = plugin.getConfig().getString("prefix.free-text", "&f[&6&lAlarm&f] ");
        if (plugin instanceof MinecraftAlarm alarm
                && alarm.getPremiumManager() != null
                && alarm.getPremiumManager().isFeatureActive("prefix.custom.enabled")
                && plugin.getConfig().getBoolean("prefix.custom.enabled", false)) {
            template = plugin.getConfig().getString("prefix.custom.custom", template);
        }

        return MessageUtil.color(template == null ? "" : template);
    }

    /**
     * A null message becomes empty, so the result is then only the prefix.
     */
    public static String apply(JavaPlugin plugin, String message) {
        String colored = MessageUtil.color(message == null ? "" : message);
        String prefix = get(plugin);
        return prefix + colored;
    }
}
