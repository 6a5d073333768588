package com.zennotor.alarm.util;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageUtil {
    private static final String CODES = "0123456789abcdefklmnor";

    private MessageUtil() {
    }

    /**
     * Turns "&" colour and format codes into section codes; existing section codes stay as they
     * are, and null yields an empty string.
     */
    public static String color(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == '&' && CODES.indexOf(code) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }

    /**
     * Sends the message with the plugin prefix; AlarmPrefix.apply already colours both parts.
     */
    public static void send(CommandSender sender, JavaPlugin plugin, String message) {
        sender.sendMessage(AlarmPrefix.apply(plugin, message));
    }
}
