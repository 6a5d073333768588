// Stand-in of the PlaceholderAPI plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Replaces %<identifier>_<params>% through the registered expansions (PlaceholderAPI must be enabled). */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();

    private PlaceholderAPI() {
    }

    /** Registers an expansion; refused when its identifier is taken or PlaceholderAPI is not enabled. */
    public static synchronized boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") || EXPANSIONS.containsKey(id)) {
            return false;
        }
        EXPANSIONS.put(id, expansion);
        return true;
    }

    /** Stand-in: drops every expansion (the PlaceholderAPI plug-in being disabled). */
    public static synchronized void unregisterAll() {
        EXPANSIONS.clear();
    }

    public static synchronized String setPlaceholders(Player player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
