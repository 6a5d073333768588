/*
 * Routes plugin messages to players or the whole server through a display channel chosen per
 * category in config: chat, action bar, title, boss bar or nothing. Every public path first puts
 * the prefix on the text with AlarmPrefix.apply, then hands it to the private channel dispatcher.
 * Category-based calls also play a configured sound. Announcement broadcasts are forwarded to
 * WebhookUtil as well. Titles, boss bar duration and sounds all read their timings and settings
 * from the plugin config on every call, so config changes apply without restarting.
 */
package com.zennotor.alarm.util;

import com.zennotor.alarm.MinecraftAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    /**
     * Console and other non-player senders cannot show titles or bars, so they get a plain message
     * through MessageUtil instead, with no sound.
     */
    public static void send(CommandSender sender, JavaPlugin plugin, String category, String message) {
        if (sender instanceof Player) {
            send((Player) sender, plugin, category, message);
            return;
        }
        MessageUtil.send(sender, plugin, message);
    }

    /**
     * Resolves the channel from the category, and the category also selects the sound. The prefix
     * is applied once here and the text is passed on marked as already prefixed.
     */
    public static void send(Player player, JavaPlugin plugin, String category, String message) {
        String formatted = AlarmPrefix.apply(plugin, message);
        Channel channel = getChannel(plugin, category);
        send(player, plugin, channel, formatted, true);
        playSound(player, plugin, category);
    }

    /**
     * Takes an explicit channel and plays no sound, unlike the category overload.
     */
    public static void send(Player player, JavaPlugin plugin, Channel channel, String message) {
        String formatted = AlarmPrefix.apply(plugin, message);
        send(player, plugin, channel, formatted, true);
    }

    /**
     * Chat uses a single server broadcast. NONE returns before any player loop, and every other
     * channel is sent to each online player in turn.
     */
    public static void broadcast(JavaPlugin plugin, Channel channel, String message) {
        String formatted = AlarmPrefix.apply(plugin, message);
        if (channel == Channel.CHAT) {
            Bukkit.broadcastMessage(formatted);
            return;
        }
        if (channel == Channel.NONE) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            send(player, plugin, channel, formatted, true);
        }
    }

    /**
     * The flag keeps text that already carries the prefix from being prefixed a second time. Title
     * timings come from the ui.title keys, with defaults of 250, 2500 and 500 ms.
     */
    private static void send(Player player, JavaPlugin plugin, Channel channel, String formatted, boolean alreadyPrefixed) {
        String output = alreadyPrefixed ? formatted : AlarmPrefix.apply(plugin, formatted);
        switch (channel) {
            case CHAT:
                player.sendMessage(output);
                break;
            case ACTIONBAR:
                player.sendActionBar(MessageUtil.color(output));
                break;
            case TITLE:
                Title.Times times = Title.Times.times(
                        Duration.ofMillis(plugin.getConfig().getLong("ui.title.fade-in-ms", 250)),
                        Duration.ofMillis(plugin.getConfig().getLong("ui.title.stay-ms", 2500)),
                        Duration.ofMillis(plugin.getConfig().getLong("ui.title.fade-out-ms", 500))
                );
                // The colored legacy string is parsed with the section-sign serializer so its
                // color codes become Adventure component styling.
                Component title = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(output));
                player.showTitle(Title.title(title, Component.empty(), times));
                break;
            case BOSSBAR:
                showBossBar(player, plugin, output);
                break;
            case NONE:
                break;
        }
    }

    /**
     * The channel logic matches the Channel overload. In this method sounds are played only when
     * the category resolves to CHAT, and the raw unprefixed message is what goes to the
     * announcement webhook.
     */
    public static void broadcast(JavaPlugin plugin, String category, String message) {
        String formatted = AlarmPrefix.apply(plugin, message);
        Channel channel = getChannel(plugin, category);
        if (channel == Channel.CHAT) {
            Bukkit.broadcastMessage(formatted);
        } else if (channel != Channel.NONE) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                send(player, plugin, channel, formatted, true);
            }
        }

        if (channel == Channel.CHAT) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                playSound(player, plugin, category);
            }
        }

        // Only the category announcements, in any letter case, and only a MinecraftAlarm instance
        // reach the webhook.
        if (plugin instanceof MinecraftAlarm alarm && "announcements".equalsIgnoreCase(category)) {
            WebhookUtil.sendAnnouncement(alarm, message);
        }
    }

    /**
     * The title is limited to one wrapped line and the subtitle to maxLines. The same Title object
     * is shown to every online player together with the announcements sound. The text is then
     * broadcast once in chat with the prefix, and finally sent to the webhook.
     */
    public static void broadcastAnnouncementTitle(MinecraftAlarm plugin, String titleLine, String subtitleLine) {
        // Clamped to at least 16 characters and at least 1 line, so the truncation in wrapForTitle
        // always keeps at least 15 characters.
        int maxCharsPerLine = Math.max(16, plugin.getConfig().getInt("ui.title.max-chars-per-line", 42));
        int maxLines = Math.max(1, plugin.getConfig().getInt("ui.title.max-lines", 2));
        String wrappedTitle = wrapForTitle(titleLine == null ? "" : titleLine, maxCharsPerLine, 1);
        String wrappedSubtitle = wrapForTitle(subtitleLine == null ? "" : subtitleLine, maxCharsPerLine, maxLines);
        String titleText = MessageUtil.color(wrappedTitle);
        String subtitleText = MessageUtil.color(wrappedSubtitle);

        Title.Times times = Title.Times.times(
                Duration.ofMillis(plugin.getConfig().getLong("ui.title.fade-in-ms", 250)),
                Duration.ofMillis(plugin.getConfig().getLong("ui.title.stay-ms", 2500)),
                Duration.ofMillis(plugin.getConfig().getLong("ui.title.fade-out-ms", 500))
        );

        Component title = LegacyComponentSerializer.legacySection().deserialize(titleText);
        Component subtitle = LegacyComponentSerializer.legacySection().deserialize(subtitleText);
        Title fullTitle = Title.title(title, subtitle, times);

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.showTitle(fullTitle);
            playSound(player, plugin, "announcements");
        }

        String cleanTitle = titleLine == null ? "" : titleLine;
        String cleanSubtitle = subtitleLine == null ? "" : subtitleLine;
        // Newlines in the subtitle are turned into spaces so the chat fallback stays on one line.
        // A blank subtitle drops the dash separator.
        String chatFallback = "&6[Announcement] " + cleanTitle
                + (cleanSubtitle.isBlank() ? "" : " &7- " + cleanSubtitle.replace('\n', ' '));
        Bukkit.broadcastMessage(MessageUtil.color(AlarmPrefix.apply(plugin, chatFallback)));

        WebhookUtil.sendAnnouncement(plugin, MessageUtil.color(cleanTitle + (cleanSubtitle.isBlank() ? "" : " | " + cleanSubtitle)));
    }

    /**
     * Greedy word wrap: each word joins the current line while the line plus a space plus the word
     * fits in maxCharsPerLine. A single word longer than the limit stays whole on its own line.
     * For example, with a limit of 16 and 1 line, the input alpha beta gamma delta wraps to alpha
     * beta gamma (exactly 16) and delta. It is then cut to the first line, trimmed to 15
     * characters, and returned as alpha beta gamm...
     */
    private static String wrapForTitle(String raw, int maxCharsPerLine, int maxLines) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) {
            return "";
        }

        List<String> lines = new ArrayList<>();
        String[] words = text.split("\\s+");
        StringBuilder current = new StringBuilder();

        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (current.isEmpty()) {
                current.append(word);
                continue;
            }

            if (current.length() + 1 + word.length() <= maxCharsPerLine) {
                current.append(' ').append(word);
            } else {
                lines.add(current.toString());
                current = new StringBuilder(word);
            }
        }

        if (!current.isEmpty()) {
            lines.add(current.toString());
        }

        if (lines.isEmpty()) {
            return "";
        }

        // Lines beyond maxLines are dropped. The last kept line is shortened only when it is at or
        // over the limit, and then gets an ellipsis appended.
        if (lines.size() > maxLines) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            int lastIdx = lines.size() - 1;
            String last = lines.get(lastIdx);
            if (last.length() >= maxCharsPerLine) {
                last = last.substring(0, Math.max(1, maxCharsPerLine - 1));
            }
            lines.set(lastIdx, last + "...");
        }

        return String.join("\n", lines);
    }

    /**
     * Reads ui.channels.<category>, defaulting to CHAT. Any value that is not an enum name, in any
     * letter case, also falls back to CHAT; for example, title maps to TITLE and popup maps to
     * CHAT.
     */
    private static Channel getChannel(JavaPlugin plugin, String category) {
        String raw = plugin.getConfig().getString("ui.channels." + category, "CHAT");
        try {
            return Channel.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return Channel.CHAT;
        }
    }

    /**
     * Four gates are checked in order: the global switch, the player's own preference stored in
     * the data manager, the per-category enabled flag (which defaults to false), and a valid sound
     * name. An unknown sound name is skipped silently.
     */
    private static void playSound(Player player, JavaPlugin plugin, String category) {
        if (!plugin.getConfig().getBoolean("ui.sounds.enabled", true)) {
            return;
        }
        if (plugin instanceof MinecraftAlarm alarm && !alarm.getDataManager().hasSoundEnabled(player.getUniqueId())) {
            return;
        }
        String base = "ui.sounds." + category;
        if (!plugin.getConfig().getBoolean(base + ".enabled", false)) {
            return;
        }
        String soundName = plugin.getConfig().getString(base + ".sound", "BLOCK_NOTE_BLOCK_PLING");
        Sound sound;
        try {
            sound = Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return;
        }
        float volume = (float) plugin.getConfig().getDouble(base + ".volume", 1.0);
        float pitch = (float) plugin.getConfig().getDouble(base + ".pitch", 1.0);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Each call creates a new white solid bar for this one player and does not reuse earlier bars.
     */
    private static void showBossBar(Player player, JavaPlugin plugin, String formatted) {
        BossBar bossBar = Bukkit.createBossBar(MessageUtil.color(formatted), BarColor.WHITE, BarStyle.SOLID,
                new BarFlag[0]);
        bossBar.addPlayer(player);
        bossBar.setVisible(true);

        long durationTicks = plugin.getConfig().getLong("ui.bossbar-duration-ticks", 80L);
        // Hides and detaches the bar after the configured delay, 80 ticks by default. The delay is
        // clamped to at least 1 tick so a zero or negative value still schedules removal.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            bossBar.removePlayer(player);
            bossBar.setVisible(false);
        }, Math.max(1L, durationTicks));
    }

    public enum Channel {
        CHAT,
        ACTIONBAR,
        TITLE,
        BOSSBAR,
        NONE
    }
}
