/*
 * Intercepts player commands before the server dispatches them and answers a few shortcut commands
 * directly: a license status query, a version query, and a fixed set of alias names that each
 * reply with a link. Every shortcut can be switched off under pluginhub.commands.<name> in the
 * config and is on by default. A switched-off or unknown command is left untouched and goes on to
 * normal dispatch.
 */
package com.zennotor.alarm.listener;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import java.util.Locale;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PluginHubShortcutListener implements Listener {
    private final MinecraftAlarm plugin;

    /**
     * Several aliases share one target, such as a short and a long spelling of the same name. Keys
     * must be lowercase, because the typed command is lowercased before lookup.
     */
    private static final Map<String, String> HARD_CODED_LINKS = Map.ofEntries(
            Map.entry("discord", "https://community.example/discord.html"),
            Map.entry("dc", "https://community.example/discord.html"),
            Map.entry("youtube", "https://www.youtube.com/@ExampleChannel"),
            Map.entry("yt", "https://www.youtube.com/@ExampleChannel"),
            Map.entry("instagram", "https://www.instagram.com/examplechannel"),
            Map.entry("insta", "https://www.instagram.com/examplechannel"),
            Map.entry("tiktok", "https://www.tiktok.com/@examplechannel"),
            Map.entry("paypal", "https://paypal.me/examplepayee"),
            Map.entry("examplecreator", "https://community.example/discord.html"),
            Map.entry("exampleauthor", "https://community.example/discord.html"));

    public PluginHubShortcutListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, and ignoreCancelled skips commands
     * another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        if (message == null || message.length() < 2 || !message.startsWith("/"))
            return;

        // Takes the first space-separated word after the slash and lowercases it with the root
        // locale, so matching does not depend on the server locale; "/YT now" yields "yt".
        String cmd = message.substring(1).split(" ")[0].toLowerCase(Locale.ROOT);

        if (cmd.equals("license")) {
            if (!plugin.getConfig().getBoolean("pluginhub.commands.license", true)) {
                return;
            }
            // Cancelling keeps the server from also handling the shortcut as a normal or unknown
            // command.
            event.setCancelled(true);
            if (plugin.getPremiumManager().isPremiumActive()) {
                MessageUtil.send(event.getPlayer(), plugin,
                        "&aPremium aktiv. Server-ID: &f" + plugin.getPremiumManager().getServerId());
            } else {
                MessageUtil.send(event.getPlayer(), plugin,
                        "&cPremium nicht aktiv. Grund: &f" + plugin.getPremiumManager().getLastReason());
            }
            return;
        }

        if (cmd.equals("version")) {
            if (!plugin.getConfig().getBoolean("pluginhub.commands.version", true)) {
                return;
            }
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), plugin, "&eMinecraftAlarm Version: &f" + plugin.getPluginMeta().getVersion());
            return;
        }

        if (!HARD_CODED_LINKS.containsKey(cmd))
            return;

        // The config key is built from the alias itself, so each alias has its own toggle;
        // pluginhub.commands.yt is checked separately from pluginhub.commands.youtube.
        if (!plugin.getConfig().getBoolean("pluginhub.commands." + cmd, true))
            return;

        event.setCancelled(true);
        // The link is prefixed with the legacy colour code &b.
        MessageUtil.send(event.getPlayer(), plugin, "&b" + HARD_CODED_LINKS.get(cmd));
    }
}
