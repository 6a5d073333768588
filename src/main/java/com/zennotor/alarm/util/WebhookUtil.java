/*
 * Posts embed messages to webhook URLs taken from config, for announcements and for team-fight
 * notifications. Both public entry points check the global webhooks flag and the premium feature
 * first. They then strip color codes and collapse whitespace from the text before handing it to
 * sendEmbed. sendEmbed skips blank URLs, builds the JSON by hand with escaping, and sends it from
 * an async Bukkit task with a five-second timeout. The response body is ignored, and failures are
 * only logged as warnings.
 */
package com.zennotor.alarm.util;

import com.zennotor.alarm.MinecraftAlarm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;

public final class WebhookUtil {
    private static final int COLOR_GREEN = 0x57F287;
    private static final int COLOR_RED = 0xED4245;
    private static final int COLOR_ORANGE = 0xFAA61A;
    private static final int COLOR_BLUE = 0x5865F2;
    private static final String PLUGIN_URL = "https://plugin-page.example/project";

    /**
     * One entry of the embed's fields array. inline is written to the JSON as a bare boolean.
     */
    private record EmbedField(String name, String value, boolean inline) {}

    private static final ZoneId BERLIN_ZONE = ZoneId.of("Europe/Berlin");
    /**
     * The zone name is quoted literal text in the pattern, so it is printed as-is after the date
     * and time.
     */
    private static final DateTimeFormatter FOOTER_TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss 'Europe/Berlin'");

    private WebhookUtil() {
    }

    /**
     * The announcement URL has no separate enabled flag: an empty URL is what turns these posts
     * off. Text that is blank after sanitizing is not sent.
     */
    public static void sendAnnouncement(MinecraftAlarm plugin, String message) {
        if (!isWebhookFeatureActive(plugin)) {
            return;
        }
        String url = plugin.getConfig().getString("webhooks.announcements", "");
        String cleanedMessage = sanitizeForDiscord(message);
        if (cleanedMessage.isBlank()) {
            return;
        }
        // The embed color is derived from keywords in the cleaned text.
        int color = resolveAnnouncementColor(cleanedMessage);
        sendEmbed(plugin, url, "Alarm Ankündigung", cleanedMessage, color, List.of());
    }

    /**
     * Group and player names are sanitized. The coordinates go in both as a plain position field
     * and as a backtick-wrapped teleport command; for example, 10, 64, -5 gives `/tp 10 64 -5`.
     */
    public static void sendCombatNotification(MinecraftAlarm plugin, String attackerGroup, String victimGroup,
                                              String initiatorName, int x, int y, int z) {
        if (!isWebhookFeatureActive(plugin)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("webhooks.combat-notifications.enabled", false)) {
            return;
        }
        String url = plugin.getConfig().getString("webhooks.combat-notifications.url", "");
        String attacker = sanitizeForDiscord(attackerGroup);
        String victim = sanitizeForDiscord(victimGroup);
        String initiator = sanitizeForDiscord(initiatorName);
        String command = "/tp " + x + " " + y + " " + z;
        List<EmbedField> fields = List.of(
                new EmbedField("Angreifer", attacker, true),
                new EmbedField("Verteidiger", victim, true),
                new EmbedField("Erstangreifer", initiator, false),
                new EmbedField("Position", x + ", " + y + ", " + z, true),
                new EmbedField("Teleport", "`" + command + "`", true)
        );
        sendEmbed(plugin, url, "Combat Log", "Neuer Team-Kampf erkannt.", COLOR_ORANGE, fields);
    }

    /**
     * The config flag is checked before the premium manager, so the manager is not queried when
     * webhooks are off.
     */
    private static boolean isWebhookFeatureActive(MinecraftAlarm plugin) {
        if (!plugin.getConfig().getBoolean("webhooks.enabled", false)) {
            return false;
        }
        return plugin.getPremiumManager().isFeatureActive("webhooks.enabled");
    }

    /**
     * Returns at once on a null or blank URL. The payload is built inside the async task, so the
     * footer timestamp reflects the moment of sending.
     */
    private static void sendEmbed(MinecraftAlarm plugin, String url, String title, String description, int color,
                                  List<EmbedField> fields) {
        if (url == null || url.isBlank()) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String payload = buildEmbedPayload(title, description, color, fields);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload))
                        .build();

                // A new HttpClient is created for each post. Exceptions from a malformed URI, a
                // timeout or an I/O failure are all caught below and logged.
                HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception ex) {
                plugin.getLogger().warning("Webhook konnte nicht gesendet werden: " + ex.getMessage());
            }
        });
    }

    /**
     * The red keywords are checked before the green ones, so a text containing both warn and start
     * gets COLOR_RED. Text with neither set of keywords gets COLOR_BLUE. Matching is on lowercase
     * with the root locale and finds substrings, so gestartet matches start.
     */
    private static int resolveAnnouncementColor(String message) {
        String normalized = message.toLowerCase(Locale.ROOT);
        if (normalized.contains("force") || normalized.contains("warn")
                || normalized.contains("fehler") || normalized.contains("unfair")) {
            return COLOR_RED;
        }
        if (normalized.contains("start") || normalized.contains("aktiv")
                || normalized.contains("fortgesetzt")) {
            return COLOR_GREEN;
        }
        return COLOR_BLUE;
    }

    /**
     * Color codes are translated first and then stripped, so both ampersand codes and section-sign
     * codes are removed. Runs of whitespace, including newlines, collapse to single spaces; for
     * example, "a\n  b " becomes "a b".
     */
    private static String sanitizeForDiscord(String input) {
        if (input == null) {
            return "";
        }
        String translated = MessageUtil.color(input);
        String stripped = ChatColor.stripColor(translated);
        if (stripped == null) {
            return "";
        }
        return stripped.replaceAll("\\s+", " ").trim();
    }

    /**
     * The fields key is left out entirely when the list is null or empty. Commas go only before
     * the second and later fields, giving valid JSON for any number of fields.
     */
    private static String buildEmbedPayload(String title, String description, int color, List<EmbedField> fields) {
        StringBuilder json = new StringBuilder();
        json.append("{\"embeds\":[{");
        json.append("\"title\":\"").append(escapeJson(title)).append("\",");
        json.append("\"url\":\"").append(escapeJson(PLUGIN_URL)).append("\",");
        json.append("\"description\":\"").append(escapeJson(description)).append("\",");
        json.append("\"color\":").append(color);
        List<EmbedField> safeFields = fields == null ? new ArrayList<>() : fields;
        if (!safeFields.isEmpty()) {
            json.append(",\"fields\":[");
            for (int index = 0; index < safeFields.size(); index++) {
                EmbedField field = safeFields.get(index);
                if (index > 0) {
                    json.append(',');
                }
                json.append("{\"name\":\"").append(escapeJson(field.name())).append("\",")
                        .append("\"value\":\"").append(escapeJson(field.value())).append("\",")
                        .append("\"inline\":").append(field.inline()).append('}');
            }
            json.append(']');
        }
        String footerText = buildFooterText();
        json.append(",\"footer\":{\"text\":\"").append(escapeJson(footerText)).append("\"}");
        json.append("}]}");
        return json.toString();
    }

    private static String buildFooterText() {
        String berlinTime = ZonedDateTime.now(BERLIN_ZONE).format(FOOTER_TIME_FORMAT);
        return berlinTime + " | Erstellt durch MinecraftAlarm Plugin | " + PLUGIN_URL;
    }

    /**
     * Backslashes are escaped first. Otherwise the backslash added in front of a quote would be
     * doubled, turning a"b into a\\"b instead of a\"b. Only backslash, double quote and newline
     * are escaped here.
     */
    private static String escapeJson(String input) {
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n");
    }
}
