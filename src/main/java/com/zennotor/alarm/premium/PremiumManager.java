/*
 * Gates the plugin's premium features behind a license key that is checked against a remote key
 * server, and enforces the free version's limits when no valid key is present. On enable, reload
 * resolves a persistent server ID, kept in the data folder and mirrored to a hidden backup. If a
 * master key or any premium option is set, a check-in POST then decides licenseValid.
 * enforceViolations throws if premium options are on without a valid license, and an asynchronous
 * repeating heartbeat re-validates the session and can revoke premium at runtime. The fields
 * licenseValid, checkedIn, isTempKey, lastReason and heartbeatFailures are written by check-in,
 * heartbeat and revoke, and read by the public queries. Server responses are lower-cased, stripped
 * of whitespace and matched as substrings rather than parsed as JSON.
 */
package com.zennotor.alarm.premium;

import com.zennotor.alarm.MinecraftAlarm;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class PremiumManager {

    public static final String PRODUCT_NAME = "MinecraftAlarm";
    public static final String FREE_PREFIX = "&f[&6&lAlarm&f] ";
    public static final String DEFAULT_API_BASE_URL = "https://api.license-server.example/api";
    public static final int FREE_ACTIVE_PLAYER_LIMIT = 10;
    private static final boolean STRICT_VALIDATION = true;
    /**
     * 20 ticks per second times 10 gives 200 ticks, about one heartbeat every ten seconds at the
     * normal server tick rate.
     */
    private static final long HEARTBEAT_TICKS = 20L * 10L;
    /**
     * Same 200-tick interval; startHeartbeat picks this one instead of HEARTBEAT_TICKS when the
     * checked-in key is temporary.
     */
    private static final long TEMP_KEY_HEARTBEAT_TICKS = 20L * 10L;

    private final MinecraftAlarm plugin;
    private final HttpClient httpClient;

    /**
     * True only after a check-in response containing "valid":true; both isPremiumActive and
     * isLicenseValid return this field directly.
     */
    private boolean licenseValid;
    /**
     * Human-readable cause of the current license state. It is overwritten by check-in, revoke,
     * postJson errors and the local prefix check, so it reflects whichever of them ran last.
     */
    private String lastReason;
    private String serverId;
    /**
     * Marks that the key server holds a session for this server ID; the heartbeat and the unlock
     * in shutdownSession only run while it is true.
     */
    private boolean checkedIn;
    private boolean isTempKey;
    /**
     * Set from the digits after "expiresat": in the check-in response when the key is temporary,
     * otherwise 0; in this class it is only written to debug output.
     */
    private long tempKeyExpiresAt;
    private BukkitTask heartbeatTask;
    /**
     * Consecutive heartbeat problems; each successful ping or check-in resets it to 0, and the
     * revoke thresholds are 3 or 2 depending on the path.
     */
    private int heartbeatFailures;

    public PremiumManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        // The connect timeout is 5 seconds here, while postJson additionally caps each whole
        // request at 7 seconds.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    /**
     * Refreshes only local state: the server ID used in every payload, and lastReason if the free
     * prefix was edited. It does not contact the key server.
     */
    public void reload() {
        this.serverId = resolveServerId();
        validateLocalRestrictions();
    }

    /**
     * reload must run first so serverId is set before buildPayload uses it. enforceViolations
     * throws IllegalStateException, so startHeartbeat is only reached when no premium option is in
     * use without a license.
     */
    public void validateAndEnforceOnEnable() {
        reload();
        if (shouldValidateLicense()) {
            validateLicenseCheckIn();
        } else {
            // No key and no premium option: the server runs as the free version and lastReason
            // records that premium is not activated.
            this.licenseValid = false;
            this.checkedIn = false;
            this.lastReason = "Premium nicht aktiviert";
        }
        enforceViolations();
        startHeartbeat();
    }

    /**
     * Reload path: it checks in only if no session exists yet, otherwise it runs one synchronous
     * heartbeat on the caller's thread. The heartbeat timer from enable is kept, not restarted.
     */
    public void validateAndEnforceOnReload() {
        reload();
        if (shouldValidateLicense() && !this.checkedIn) {
            validateLicenseCheckIn();
        } else if (this.checkedIn) {
            heartbeatOnce();
        }
        enforceViolations();
    }

    public void shutdownSession() {
        // The timer is stopped before the unlock so that a heartbeat cannot ping the session while
        // it is being released.
        stopHeartbeat();
        if (!checkedIn) {
            return;
        }
        String key = plugin.getConfig().getString("master-key", "");
        String base = getBaseUrl();
        if (key == null || key.isBlank() || base.isBlank()) {
            return;
        }

        // Errors from the unlock are not written to lastReason (flag false). checkedIn is cleared
        // after the attempt whether or not the server answered.
        postJson(base + "/unlock", buildPayload(key), false);
        checkedIn = false;
    }

    /**
     * Works in two stages. The first throws when getPremiumViolations finds anything; that list
     * always contains a changed free prefix, even with a valid license. The second throws when
     * there is no valid license but a master key is set or any premium option is on. Example: a
     * master key the server rejects, with no premium options, produces no violations but still
     * reaches the second throw. graves.enabled and kill-effects.enabled are not in the violation
     * list, so they only trigger this second stage.
     */
    private void enforceViolations() {
        boolean premiumFeaturesEnabled = hasPremiumFeaturesEnabled();
        List<String> violations = getPremiumViolations();
        for (String violation : violations) {
            plugin.getLogger().warning("  " + violation + " ist ein Premiumfeature.");
            plugin.getLogger().warning("  Setze " + violation + " in der config.yml zurück.");
        }

        if (!violations.isEmpty()) {
            plugin.getLogger().severe("  Premium-Funktionen sind aktiviert, aber kein gültiger Key vorhanden!");
            plugin.getLogger().severe("  Grund: " + lastReason);
            throw new IllegalStateException("Premiumfeature ohne gültigem Premium-Key.");
        }

        if (!licenseValid && (hasMasterKey() || premiumFeaturesEnabled)) {
            plugin.getLogger().warning("  Premium-Funktionen aktiv, aber kein gültiger Key.");
            plugin.getLogger().warning("  Grund: " + lastReason);
            List<String> enabled = getEnabledPremiumFeatureKeys();
            if (!enabled.isEmpty()) {
                plugin.getLogger().warning("  Aktive Premium-Features: " + String.join(", ", enabled));
            }
            throw new IllegalStateException("Premiumfeature ohne gültigem Premium-Key. Bitte master-key prüfen.");
        }
    }

    public boolean isPremiumEnabled() {
        return isPremiumActive();
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    public boolean isPremiumActive() {
        return licenseValid;
    }

    public String getLastReason() {
        return lastReason;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Short-circuits on the first premium setting found. Every boolean defaults to false, so a
     * missing config key counts as the free choice. The derived checks cover the server-message,
     * logout-penalty, team and plugin-hub settings.
     */
    public boolean hasPremiumFeaturesEnabled() {
        if (plugin.getConfig().getBoolean("prefix.custom.enabled", false)
            || plugin.getConfig().getBoolean("scoreboard.premium.custom-scoreboard", false)
            || plugin.getConfig().getBoolean("scoreboard.premium.tab-list.custom-tab", false)
            || plugin.getConfig().getBoolean("scoreboard.premium.tab-list.compact-team-lives", false)
            || plugin.getConfig().getBoolean("alarm.start-cages.enabled", false)
            || plugin.getConfig().getBoolean("carry.enabled", false)
            || plugin.getConfig().getBoolean("graves.enabled", false)
            || plugin.getConfig().getBoolean("ui.enabled", false)
            || plugin.getConfig().getBoolean("webhooks.enabled", false)
            || plugin.getConfig().getBoolean("webpanel.enabled", false)
            || plugin.getConfig().getBoolean("airdrop.enabled", false)
            || plugin.getConfig().getBoolean("kill-effects.enabled", false)
            || plugin.getConfig().getBoolean("spectator-tools.enabled", false)
            || plugin.getConfig().getBoolean("death.team-lives.enabled", false)
            || hasCustomServerMessageSettings()
            || isLogoutPenaltyDummyModePremiumSelection()
            || isTeamModePremiumSelection()
            || isTeamFriendlyFirePremiumSelection()
            || hasPluginHubCommandsDisabledByConfig()) {
            return true;
        }
        return false;
    }

    /**
     * A feature counts as active only when its config flag is true and the license is valid; a
     * flag set without a license still yields false.
     */
    public boolean isFeatureActive(String configPath) {
        if (!plugin.getConfig().getBoolean(configPath, false)) {
            return false;
        }
        return isPremiumActive();
    }

    public int getMaxPlayers() {
        // -1 stands for no participant limit under premium; otherwise the free limit of 10
        // applies.
        return isPremiumActive() ? -1 : FREE_ACTIVE_PLAYER_LIMIT;
    }

    /**
     * Checks run in a fixed order and the first failure's code is returned: empty ID, inactive
     * premium, missing key, missing base URL, then the server answer. The HTTP call blocks the
     * calling thread for up to the request timeout, and errors do not change lastReason.
     */
    public AddonValidationResult validateAddonAccess(String addonId) {
        String normalizedAddon = addonId == null ? "" : addonId.trim();
        if (normalizedAddon.isBlank()) {
            return new AddonValidationResult(false, "ADDON_ID_MISSING");
        }
        if (!isPremiumActive()) {
            return new AddonValidationResult(false, "PREMIUM_INACTIVE");
        }

        String key = plugin.getConfig().getString("master-key", "");
        if (key == null || key.isBlank()) {
            return new AddonValidationResult(false, "MASTER_KEY_MISSING");
        }

        String base = getBaseUrl();
        if (base.isBlank()) {
            return new AddonValidationResult(false, "API_BASE_URL_MISSING");
        }

        String response = postJson(base + "/addon-access", buildAddonPayload(key, normalizedAddon), false);
        if (response == null || response.isBlank()) {
            return new AddonValidationResult(false, "ADDON_ACCESS_UNKNOWN");
        }

        // Normalisation makes the match tolerant of case and spacing: for example {"Allowed":
        // true} becomes {"allowed":true} and is accepted.
        String normalized = response.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        boolean allowed = normalized.contains("\"allowed\":true");
        String reason = allowed ? "OK" : extractReason(normalized, "ADDON_NOT_ALLOWED");
        return new AddonValidationResult(allowed, reason);
    }

    /**
     * Returns true when the plugin is about to be disabled. Example: 11 counted participants
     * exceed the limit of 10, so a disable is scheduled. runTask defers it to the next main-thread
     * tick, which lets the caller finish before the plugin shuts down.
     */
    public boolean enforceFreeParticipantLimitOrDisable() {
        if (isPremiumActive()) {
            return false;
        }
        int activeParticipants = countActiveParticipants();
        if (activeParticipants <= FREE_ACTIVE_PLAYER_LIMIT) {
            return false;
        }

        plugin.getLogger().severe("Free-Version ueberschritten: " + activeParticipants
            + " aktive Alarm-Spieler. Maximum: " + FREE_ACTIVE_PLAYER_LIMIT
            + ". Plugin wird deaktiviert.");
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getServer().getPluginManager().disablePlugin(plugin));
        return true;
    }

    /**
     * Predicts whether admitting joiningPlayer would break the free limit. The player is added to
     * the online count only if they are a non-op team member and are not yet in the online list,
     * which avoids counting them twice. Example: 10 counted online players plus a joining member
     * who is not yet listed gives 11 > 10, so the result is true. If there is no team manager, the
     * joining player is never added.
     */
    public boolean wouldExceedFreeParticipantLimit(Player joiningPlayer) {
        if (isPremiumActive()) {
            return false;
        }
        int activeParticipants = countActiveParticipants();
        boolean joiningCounts = joiningPlayer != null
            && !joiningPlayer.isOp()
            && plugin.getTeamManager() != null
            && plugin.getTeamManager().isMember(joiningPlayer.getUniqueId());
        if (joiningCounts && !Bukkit.getOnlinePlayers().contains(joiningPlayer)) {
            activeParticipants++;
        }
        if (activeParticipants > FREE_ACTIVE_PLAYER_LIMIT) {
            return true;
        }
        return false;
    }

    /**
     * Sends the key and server ID to /check-in and sets licenseValid and checkedIn together from
     * whether the body contains "valid":true. A null response (connection failure) normalises to
     * "" and therefore counts as invalid. A missing key returns early and leaves checkedIn
     * unchanged.
     */
    private void validateLicenseCheckIn() {
        String key = plugin.getConfig().getString("master-key", "");
        String base = getBaseUrl();

        debug("CHECK-IN start");

        if (key == null || key.isBlank()) {
            this.licenseValid = false;
            this.lastReason = "master-key fehlt";
            debug("CHECK-IN aborted: master-key fehlt");
            return;
        }

        String response = postJson(base + "/check-in", buildPayload(key), true);

        boolean ok = false;
        String normalized = response == null ? "" : response.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        if (normalized.contains("\"valid\":true")) {
            ok = true;
        }
        this.licenseValid = ok;
        this.checkedIn = ok;
        if (ok) {
            heartbeatFailures = 0;
        }
        // A key is treated as temporary only when the check-in also succeeded, so a failed answer
        // never switches the heartbeat onto the temp-key path.
        this.isTempKey = ok && normalized.contains("\"istemp\":true");
        // parseLongValue reads the digits right after the marker: for example "expiresat":12345
        // yields 12345, while a missing or non-numeric value yields 0.
        this.tempKeyExpiresAt = this.isTempKey ? parseLongValue(normalized, "\"expiresat\":") : 0L;
        // This always replaces the reason postJson may have set, such as "HTTP 500", with either
        // "OK" or the code from extractReason. Without a recognised code the fallback text is
        // used.
        this.lastReason = ok ? "OK" : extractReason(normalized, "ungültige Antwort vom Keyserver");

        if (this.licenseValid && this.isTempKey) {
            debug("CHECK-IN result: valid=true (TEMP-KEY), expiresAt=" + this.tempKeyExpiresAt);
        } else {
            debug("CHECK-IN result: valid=" + this.licenseValid + ", reason=" + this.lastReason);
        }
    }

    /**
     * Runs on the asynchronous scheduler thread, and also once synchronously from
     * validateAndEnforceOnReload. Temporary keys are fully re-checked-in on each beat. Other keys
     * are pinged, and when a ping answer is not understood the method falls back to a full
     * check-in.
     */
    private void heartbeatOnce() {
        if (!checkedIn) {
            return;
        }
        String key = plugin.getConfig().getString("master-key", "");
        String base = getBaseUrl();
        if (key == null || key.isBlank() || base.isBlank()) {
            debug("HEARTBEAT skipped: missing master-key or base-url");
            return;
        }

        if (this.isTempKey) {
            debug("TEMP-KEY HEARTBEAT re-check-in start");
            validateLicenseCheckIn();
            if (this.licenseValid) {
                heartbeatFailures = 0;
                checkedIn = true;
                debug("TEMP-KEY HEARTBEAT re-check-in ok, expiresAt=" + this.tempKeyExpiresAt);
            } else {
                // lastReason holds extractReason's upper-case code, which is lower-cased here for
                // matching: for example KEY_NOT_FOUND becomes key_not_found and matches
                // "not_found".
                String reason = lastReason == null ? "" : lastReason.toLowerCase(Locale.ROOT);
                if (reason.contains("key_expired") || reason.contains("not_found") || reason.contains("key_disabled")) {
                    debug("TEMP-KEY HEARTBEAT abgelaufen/deaktiviert: " + lastReason);
                    // For an expired key the fixed text replaces the server code in the logged
                    // reason; the other two codes are passed through as they are.
                    revokePremiumRuntime(reason.contains("key_expired") ? "Temp-Key abgelaufen" : lastReason, true);
                } else {
                    heartbeatFailures++;
                    debug("TEMP-KEY HEARTBEAT re-check-in fehlgeschlagen, failures=" + heartbeatFailures + ", reason=" + lastReason);
                    // Transient failures such as maintenance or a missing answer must repeat three
                    // times in a row before a revoke is attempted.
                    if (heartbeatFailures >= 3) {
                        revokePremiumRuntime(lastReason == null ? "Keyserver nicht erreichbar" : lastReason, true);
                    }
                }
            }
            return;
        }

        debug("HEARTBEAT ping start");
        String response = postJson(base + "/ping", buildPayload(key), true);
        // postJson returns null only when the request threw (timeout, connection error); a non-2xx
        // status still returns its body and falls through to the checks below.
        if (response == null) {
            heartbeatFailures++;
            debug("HEARTBEAT ping failed: no response, failures=" + heartbeatFailures);
            if (heartbeatFailures >= 3 && this.licenseValid) {
                revokePremiumRuntime("Lizenzserver nicht erreichbar", true);
            }
            return;
        }

        String normalized = response.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        if (normalized.contains("\"ok\":true") || normalized.contains("\"valid\":true")) {
            heartbeatFailures = 0;
            debug("HEARTBEAT ping ok");
            return;
        }

        // These substrings mark a definitive rejection by the server, which is treated as an
        // immediate revoke rather than a failure that is counted.
        if (normalized.contains("not_found")
            || normalized.contains("key_disabled")
            || normalized.contains("key_blocked")
            || normalized.contains("locked-by-other")
            || normalized.contains("key_expired")
            || normalized.contains("server_blocked")) {
            debug("HEARTBEAT explicit revoke signal: " + normalized);
            if (this.licenseValid) {
                revokePremiumRuntime(extractReason(normalized, "Key vom Server deaktiviert"), true);
            }
            return;
        }

        // An answer that is neither ok nor a known rejection is retried as a full check-in, which
        // can restore the license on its own.
        validateLicenseCheckIn();
        if (this.licenseValid) {
            checkedIn = true;
            heartbeatFailures = 0;
            debug("HEARTBEAT fallback check-in recovered license");
            return;
        }

        heartbeatFailures++;
        debug("HEARTBEAT fallback failed, failures=" + heartbeatFailures + ", reason=" + lastReason);
        // On this path two consecutive failures suffice, compared with three for pings that get no
        // response.
        if (heartbeatFailures >= 2) {
            revokePremiumRuntime(lastReason == null ? "Key vom Server deaktiviert" : lastReason, true);
        }
    }

    /**
     * Clears the license and session state, logs the reason and stops the heartbeat. The guard
     * makes repeated calls do nothing once both flags are already false. The plugin disable goes
     * through runTask so that it happens on the main thread even when called from the async
     * heartbeat.
     */
    private void revokePremiumRuntime(String reason, boolean disablePlugin) {
        if (!licenseValid && !checkedIn) {
            return;
        }
        this.licenseValid = false;
        this.checkedIn = false;
        this.lastReason = reason;
        plugin.getLogger().severe("======================================");
        plugin.getLogger().severe("  Premium deaktiviert: " + reason);
        plugin.getLogger().severe("  Premium-Features werden sofort deaktiviert.");
        plugin.getLogger().severe("======================================");
        stopHeartbeat();
        if (disablePlugin) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getServer().getPluginManager().disablePlugin(plugin));
        }
    }

    private void startHeartbeat() {
        // Cancelling first ensures that at most one heartbeat timer exists even when enable runs
        // again.
        stopHeartbeat();
        if (!checkedIn) {
            return;
        }
        long intervalTicks = this.isTempKey ? TEMP_KEY_HEARTBEAT_TICKS : HEARTBEAT_TICKS;
        // Runs asynchronously so that the blocking HTTP calls never stall the server tick. The
        // first run waits one full interval, since the delay equals the period.
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::heartbeatOnce, intervalTicks, intervalTicks);
    }

    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * Only records a reason. Blocking a changed prefix happens in getPremiumViolations, which
     * compares the same setting against FREE_PREFIX.
     */
    private void validateLocalRestrictions() {
        String configuredPrefix = plugin.getConfig().getString("prefix.free-text", FREE_PREFIX);
        if (configuredPrefix != null && !FREE_PREFIX.equals(configuredPrefix)) {
            this.lastReason = "free-prefix wurde veraendert";
        }
    }

    /**
     * Resolves the server ID with a fixed precedence. When both files disagree, the backup wins:
     * data-folder file "a" with backup "b" gets rewritten to "b". A lone file seeds the backup, a
     * lone backup restores the file, and with neither a new UUID is stored in both. Each branch
     * re-applies the protection flags after writing.
     */
    private String resolveServerId() {
        Path serverIdFile = plugin.getDataFolder().toPath().resolve("server-id.txt");
        Path backupServerIdFile = resolveBackupServerIdFile();
        try {
            Files.createDirectories(plugin.getDataFolder().toPath());

            String fileId = readStoredServerId(serverIdFile);
            String backupId = readStoredServerIdSafely(backupServerIdFile);

            if (fileId != null && backupId != null && !fileId.equals(backupId)) {
                plugin.getLogger().warning("server-id.txt wurde geändert - stelle Server-ID aus verstecktem Backup wieder her.");
                persistServerId(serverIdFile, backupId);
                protectServerIdFile(serverIdFile, false);
                protectServerIdFile(backupServerIdFile, true);
                return backupId;
            }

            if (fileId != null) {
                if (backupId == null || !backupId.equals(fileId)) {
                    persistServerIdSafely(backupServerIdFile, fileId);
                }
                protectServerIdFile(serverIdFile, false);
                protectServerIdFile(backupServerIdFile, true);
                return fileId;
            }

            if (backupId != null) {
                plugin.getLogger().warning("server-id.txt fehlt oder ist ungültig - stelle Server-ID aus Backup wieder her.");
                persistServerId(serverIdFile, backupId);
                protectServerIdFile(serverIdFile, false);
                protectServerIdFile(backupServerIdFile, true);
                return backupId;
            }

            // Without either stored ID a fresh random UUID is written to both locations, so later
            // starts reuse it.
            String generatedId = UUID.randomUUID().toString();
            persistServerId(serverIdFile, generatedId);
            persistServerIdSafely(backupServerIdFile, generatedId);
            protectServerIdFile(serverIdFile, false);
            protectServerIdFile(backupServerIdFile, true);
            return generatedId;
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte server-id.txt nicht lesen/schreiben, nutze Fallback-ID.");
            // On an I/O error the returned ID is random and not stored, so each reload produces a
            // different ID.
            return "fallback-" + UUID.randomUUID();
        }
    }

    /**
     * The backup lives two levels above the data folder when that exists. For example
     * server/plugins/MinecraftAlarm resolves to
     * server/libraries/.mh-system/.minecraftalarm-server-id.txt. Shallower layouts fall back to
     * the plugin parent folder or to the data folder itself.
     */
    private Path resolveBackupServerIdFile() {
        Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath();
        Path pluginParent = dataFolder.getParent();
        if (pluginParent != null && pluginParent.getParent() != null) {
            Path hiddenBackupDir = pluginParent.getParent().resolve("libraries").resolve(".mh-system");
            return hiddenBackupDir.resolve(".minecraftalarm-server-id.txt");
        }
        if (pluginParent == null) {
            return plugin.getDataFolder().toPath().resolve("server-id.backup.txt");
        }
        return pluginParent.resolve(".minecraftalarm-server-id.txt");
    }

    /**
     * Content is trimmed, and an empty file is reported as null so that it is handled like a
     * missing file.
     */
    private String readStoredServerId(Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        String id = Files.readString(file, StandardCharsets.UTF_8).trim();
        return id.isEmpty() ? null : id;
    }

    /**
     * Parent folders are created so that the backup directory can be written on the first run.
     */
    private void persistServerId(Path file, String serverId) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }

        File ioFile = file.toFile();
        if (ioFile.exists()) {
            // protectServerIdFile leaves the files read-only, so write permission is restored
            // first; otherwise rewriting an existing ID would fail.
            ioFile.setWritable(true, false);
        }
        Files.writeString(
            file,
            serverId,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE
        );
    }

    /**
     * Read errors on the backup are reported as null, so an unreadable backup is treated as absent
     * instead of aborting resolveServerId.
     */
    private String readStoredServerIdSafely(Path file) {
        try {
            return readStoredServerId(file);
        } catch (IOException ignored) {
            return null;
        }
    }

    private void persistServerIdSafely(Path file, String serverId) {
        try {
            persistServerId(file, serverId);
            protectServerIdFile(file, true);
        } catch (IOException ignored) {
            // Backup file is best effort only.
        }
    }

    /**
     * Applies three independent steps, each of which may fail on its own: permission bits, the DOS
     * hidden flag and the DOS read-only flag. On filesystems without DOS attributes the
     * setAttribute calls throw and are ignored.
     */
    private void protectServerIdFile(Path file, boolean hidden) {
        // Restrict permission bits via java.io.File.
        try {
            File ioFile = file.toFile();
            ioFile.setReadable(true, false);
            ioFile.setWritable(false, false);
            ioFile.setExecutable(false, false);
        } catch (Exception ignored) {
            // Best effort only.
        }

        // Mark the file hidden where DOS attributes are supported.
        if (hidden) {
            try {
                Files.setAttribute(file, "dos:hidden", true);
            } catch (Exception ignored) {
                // Best effort only.
            }
        }

        // Read-only flag where DOS attributes are supported.
        try {
            Files.setAttribute(file, "dos:readonly", true);
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled again: a"b becomes a\"b. Other control characters are passed through unchanged.
     */
    private String escapeJson(String in) {
        return in.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Uses the current serverId field, so reload must have run before any request is built.
     */
    private String buildPayload(String key) {
        return "{\"plugin\":\"MinecraftAlarm\",\"key\":\"" + escapeJson(key) + "\",\"serverId\":\"" + escapeJson(serverId) + "\"}";
    }

    private String buildAddonPayload(String key, String addonId) {
        return "{\"plugin\":\"MinecraftAlarm\",\"key\":\"" + escapeJson(key)
            + "\",\"serverId\":\"" + escapeJson(serverId)
            + "\",\"addon\":\"" + escapeJson(addonId) + "\"}";
    }

    /**
     * Returns the response body for every status code and null only when sending throws. Callers
     * therefore treat null as no answer and inspect the body for everything else. setReasonOnError
     * decides whether a failure overwrites lastReason.
     */
    private String postJson(String endpoint, String payload, boolean setReasonOnError) {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(7))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload));

        HttpRequest request = builder.build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            debug("HTTP POST " + endpoint + " -> " + response.statusCode() + " body=" + shorten(response.body()));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                if (setReasonOnError) {
                    this.lastReason = "HTTP " + response.statusCode();
                }
                return response.body();
            }
            return response.body();
        } catch (Exception ex) {
            debug("HTTP POST " + endpoint + " failed: " + ex.getMessage());
            if (setReasonOnError) {
                this.lastReason = "Keyserver Fehler: " + ex.getMessage();
            }
            return null;
        }
    }

    private String getBaseUrl() {
        return DEFAULT_API_BASE_URL;
    }

    private boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("debug.enabled", false);
    }

    private void debug(String message) {
        if (!isDebugEnabled()) {
            return;
        }
        plugin.getLogger().info("[LicenseDebug] " + message);
    }

    /**
     * Collapses whitespace and caps the debug output at 180 characters followed by "...".
     */
    private String shorten(String body) {
        if (body == null) {
            return "null";
        }
        String sanitized = body.replaceAll("\\s+", " ").trim();
        if (sanitized.length() > 180) {
            return sanitized.substring(0, 180) + "...";
        }
        return sanitized;
    }

    /**
     * Reads the run of digits immediately after the marker. A sign, a quote or no digits gives 0,
     * as does a number too large for a long.
     */
    private long parseLongValue(String normalized, String key) {
        int idx = normalized.indexOf(key);
        if (idx < 0) {
            return 0L;
        }
        int start = idx + key.length();
        int end = start;
        while (end < normalized.length() && Character.isDigit(normalized.charAt(end))) {
            end++;
        }
        if (end == start) {
            return 0L;
        }
        try {
            return Long.parseLong(normalized.substring(start, end));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Validation is needed only when a key is configured or a premium option is in use; otherwise
     * the server stays in free mode without any network call.
     */
    private boolean shouldValidateLicense() {
        if (!hasMasterKey() && !hasPremiumFeaturesEnabled()) {
            return false;
        }
        return true;
    }

    private boolean hasMasterKey() {
        String key = plugin.getConfig().getString("master-key", "");
        return key != null && !key.isBlank();
    }

    /**
     * Every command toggle defaults to true, so the result is true as soon as any single listed
     * command is set to false.
     */
    private boolean hasPluginHubCommandsDisabledByConfig() {
        if (plugin.getConfig().getBoolean("pluginhub.commands.discord", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.dc", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.examplecreator", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.exampleauthor", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.youtube", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.yt", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.instagram", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.insta", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.tiktok", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.paypal", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.license", true)
            && plugin.getConfig().getBoolean("pluginhub.commands.version", true)) {
            return false;
        }
        return true;
    }

    /**
     * Counts online players who are not operators, not spectators and, when a team manager exists,
     * are team members. Without a team manager every non-op player who is not a spectator counts.
     */
    private int countActiveParticipants() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isOp()
                || player.getGameMode() == GameMode.SPECTATOR
                || (plugin.getTeamManager() != null && !plugin.getTeamManager().isMember(player.getUniqueId()))) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Expects a lower-cased body, because all tokens are lower case. The first match wins, so a
     * body containing both not_found and key_expired yields KEY_NOT_FOUND. invalid_request
     * combined with maintenance_mode still yields MAINTENANCE_MODE.
     */
    private String extractReason(String body, String fallback) {
        if (body == null || body.isBlank()) {
            return fallback;
        }

        if (body.contains("not_found")) {
            return "KEY_NOT_FOUND";
        }
        if (body.contains("key_disabled")) {
            return "KEY_DISABLED";
        }
        if (body.contains("key_blocked")) {
            return "KEY_BLOCKED";
        }
        if (body.contains("locked-by-other")) {
            return "KEY_ALREADY_IN_USE";
        }
        if (body.contains("key_expired")) {
            return "KEY_EXPIRED";
        }
        if (body.contains("server_blocked")) {
            return "SERVER_BLOCKED";
        }
        if (body.contains("key_not_checked_in")) {
            return "KEY_NOT_CHECKED_IN";
        }
        if (body.contains("invalid_request")) {
            if (body.contains("maintenance_mode")) {
                return "MAINTENANCE_MODE";
            }
            return "INVALID_REQUEST";
        }
        if (body.contains("maintenance_mode")) {
            return "MAINTENANCE_MODE";
        }

        return fallback;
    }

    /**
     * The prefix entry is added regardless of license state; all other entries are only collected
     * while premium is inactive. graves.enabled and kill-effects.enabled are not checked here.
     */
    private List<String> getPremiumViolations() {
        List<String> violations = new ArrayList<>();
        if (!FREE_PREFIX.equals(plugin.getConfig().getString("prefix.free-text", FREE_PREFIX))) {
            violations.add("prefix.free-text");
        }
        if (!isPremiumActive()) {
            if (plugin.getConfig().getBoolean("scoreboard.premium.custom-scoreboard", false)) {
                violations.add("scoreboard.premium.custom-scoreboard");
            }
            if (plugin.getConfig().getBoolean("scoreboard.premium.tab-list.custom-tab", false)) {
                violations.add("scoreboard.premium.tab-list.custom-tab");
            }
            if (plugin.getConfig().getBoolean("scoreboard.premium.tab-list.compact-team-lives", false)) {
                violations.add("scoreboard.premium.tab-list.compact-team-lives");
            }
            if (plugin.getConfig().getBoolean("alarm.start-cages.enabled", false)) {
                violations.add("alarm.start-cages.enabled");
            }
            if (plugin.getConfig().getBoolean("carry.enabled", false)) {
                violations.add("carry.enabled");
            }
            if (plugin.getConfig().getBoolean("ui.enabled", false)) {
                violations.add("ui.enabled");
            }
            if (plugin.getConfig().getBoolean("prefix.custom.enabled", false)) {
                violations.add("prefix.custom.enabled");
            }
            if (plugin.getConfig().getBoolean("webhooks.enabled", false)) {
                violations.add("webhooks.enabled");
            }
            if (plugin.getConfig().getBoolean("webpanel.enabled", false)) {
                violations.add("webpanel.enabled");
            }
            if (plugin.getConfig().getBoolean("airdrop.enabled", false)) {
                violations.add("airdrop.enabled");
            }
            if (plugin.getConfig().getBoolean("death.team-lives.enabled", false)) {
                violations.add("death.team-lives.enabled");
            }
            if (plugin.getConfig().getBoolean("spectator-tools.enabled", false)) {
                violations.add("spectator-tools.enabled");
            }
            if (isLogoutPenaltyDummyModePremiumSelection()) {
                violations.add("logout-penalty.mode=DUMMY");
            }
            if (hasCustomServerMessageSettings()) {
                violations.add("server-messages.* (Aenderungen brauchen Premium)");
            }
            if (isTeamModePremiumSelection()) {
                violations.add("team.mode (nur TRIO ist kostenlos; SOLO/DUO/SQUAD/FULLTEAM brauchen Premium)");
            }
            if (isTeamFriendlyFirePremiumSelection()) {
                violations.add("team.friendly-fire (aktivieren braucht Premium)");
            }
            if (hasPluginHubCommandsDisabledByConfig()) {
                violations.add("pluginhub.commands.* (deaktivieren von Commands braucht Premium)");
            }
        }
        return violations;
    }

    /**
     * Used only for the warning log in enforceViolations, and unlike the violation list it
     * includes graves.enabled and kill-effects.enabled.
     */
    private List<String> getEnabledPremiumFeatureKeys() {
        List<String> keys = new ArrayList<>();
        addIfEnabled(keys, "scoreboard.premium.custom-scoreboard");
        addIfEnabled(keys, "scoreboard.premium.tab-list.custom-tab");
        addIfEnabled(keys, "scoreboard.premium.tab-list.compact-team-lives");
        addIfEnabled(keys, "alarm.start-cages.enabled");
        addIfEnabled(keys, "carry.enabled");
        addIfEnabled(keys, "graves.enabled");
        addIfEnabled(keys, "ui.enabled");
        addIfEnabled(keys, "prefix.custom.enabled");
        addIfEnabled(keys, "webhooks.enabled");
        addIfEnabled(keys, "webpanel.enabled");
        addIfEnabled(keys, "airdrop.enabled");
        addIfEnabled(keys, "kill-effects.enabled");
        addIfEnabled(keys, "death.team-lives.enabled");
        addIfEnabled(keys, "spectator-tools.enabled");
        if (isLogoutPenaltyDummyModePremiumSelection()) {
            keys.add("logout-penalty.mode=DUMMY");
        }
        if (hasCustomServerMessageSettings()) {
            keys.add("server-messages.* (geaendert)");
        }
        if (isTeamModePremiumSelection()) {
            keys.add("team.mode");
        }
        if (isTeamFriendlyFirePremiumSelection()) {
            keys.add("team.friendly-fire");
        }
        if (hasPluginHubCommandsDisabledByConfig()) {
            keys.add("pluginhub.commands.* (deaktiviert)");
        }
        return keys;
    }

    /**
     * The comparison ignores case: "trio" counts as free, while "duo" or any other value counts as
     * premium. A missing key defaults to TRIO.
     */
    private boolean isTeamModePremiumSelection() {
        String configured = plugin.getConfig().getString("team.mode", "TRIO");
        return configured != null && !"TRIO".equalsIgnoreCase(configured);
    }

    /**
     * Only the value DUMMY, in any case, counts as premium; a missing key defaults to NORMAL.
     */
    private boolean isLogoutPenaltyDummyModePremiumSelection() {
        String configured = plugin.getConfig().getString("logout-penalty.mode", "NORMAL");
        return configured != null && "DUMMY".equalsIgnoreCase(configured);
    }

    private boolean isTeamFriendlyFirePremiumSelection() {
        return plugin.getConfig().getBoolean("team.friendly-fire", false);
    }

    /**
     * Defaults match the free setup, so unset keys are not counted as changes. Any mode other than
     * CUSTOM, or hide-spectators-from-tab set to false, counts as a change: for example join-mode
     * VANILLA yields true.
     */
    private boolean hasCustomServerMessageSettings() {
        String join = plugin.getConfig().getString("server-messages.join-mode", "CUSTOM");
        String quit = plugin.getConfig().getString("server-messages.quit-mode", "CUSTOM");
        String death = plugin.getConfig().getString("server-messages.death-mode", "CUSTOM");
        boolean hideSpectators = plugin.getConfig().getBoolean("server-messages.hide-spectators-from-tab", true);

        return !("CUSTOM".equalsIgnoreCase(join)
            && "CUSTOM".equalsIgnoreCase(quit)
            && "CUSTOM".equalsIgnoreCase(death)
            && hideSpectators);
    }

    private void addIfEnabled(List<String> keys, String path) {
        if (plugin.getConfig().getBoolean(path, false)) {
            keys.add(path);
        }
    }

    /**
     * Immutable result of validateAddonAccess: allowed is true only when the server answered
     * "allowed":true, and reason is "OK" or a failure code.
     */
    public static final class AddonValidationResult {
        private final boolean allowed;
        private final String reason;

        public AddonValidationResult(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public String getReason() {
            return reason;
        }
    }
}
