/*
 * Runs a version lookup on an async scheduler thread, logs the outcome, then hands the caller's
 * callback back to the main thread. The request goes to the premium API base URL with the product
 * name, and the body is parsed for a version. A version different from the installed one is logged
 * as available. Failures are logged as warnings and still lead to the callback, unless the plugin
 * has been disabled by then.
 */
package com.zennotor.alarm.update;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.premium.PremiumManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Asks the plugin API for the newest version without blocking the main thread. Whatever the
 * outcome, the callback then runs once on the main thread.
 */
public class UpdateChecker {

    /**
     * Captures the string value of the first "version" key, allowing whitespace around the colon;
     * the value ends at the next quote.
     */
    private static final Pattern VERSION_FIELD = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"");

    private final MinecraftAlarm plugin;

    public UpdateChecker(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void checkAsync(Runnable onDone) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                check();
            } catch (Exception ex) {
                // Some exceptions carry no message, so the class name is logged instead.
                String reason = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                plugin.getLogger().warning("Update-Prüfung fehlgeschlagen: " + reason);
            } finally {
                // A plugin disabled in the meantime may no longer schedule tasks.
                if (plugin.isEnabled()) {
                    Bukkit.getScheduler().runTask(plugin, onDone);
                }
            }
        });
    }

    private void check() throws Exception {
        // A new client is built per check; 3 seconds to connect and 5 for the request bound how
        // long the async thread waits.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(PremiumManager.DEFAULT_API_BASE_URL + "/version?plugin=" + PremiumManager.PRODUCT_NAME))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            plugin.getLogger().warning("Update-Prüfung fehlgeschlagen: HTTP " + response.statusCode());
            return;
        }
        String latest = parseVersion(response.body());
        if (latest.isEmpty()) {
            plugin.getLogger().warning("Update-Prüfung fehlgeschlagen: keine Version in der Antwort.");
            return;
        }
        String current = plugin.getPluginMeta().getVersion();
        // Any difference counts as new, because versions are compared as plain strings with no
        // ordering.
        if (!latest.equals(current)) {
            plugin.getLogger().info("Neue Version verfügbar: " + latest + " (installiert: " + current + ")");
        }
    }

    /**
     * Accepts a JSON body with a "version" field or a plain version string.
     */
    private String parseVersion(String body) {
        if (body == null) {
            return "";
        }
        Matcher matcher = VERSION_FIELD.matcher(body);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        String plain = body.trim();
        // {"version":"1.2"} and a plain body 1.2 both give 1.2; a body starting with { but lacking
        // the field gives empty, which check reports as no version.
        return plain.startsWith("{") ? "" : plain;
    }
}
