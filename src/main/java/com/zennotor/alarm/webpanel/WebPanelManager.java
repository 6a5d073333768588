/*
 * Runs an embedded HTTP or HTTPS server inside the plugin that serves the admin panel and the
 * public application page from plugin resources, plus JSON endpoints for server state, editable
 * config, messages, team actions and team applications. startOrReload builds and starts the server
 * and then restores sessions from a YAML file; stop halts it and writes the sessions back. Each
 * handler runs on a web thread and checks method, origin, CSRF token, login and admin rights in
 * its own order. Game state is read or changed on the Bukkit main thread through callSyncMethod,
 * and the handler waits with a timeout. Sessions sit in one concurrent map keyed by the SHA-256
 * hex of the cookie token, and all JSON is built by hand through escape.
 */
package com.zennotor.alarm.webpanel;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.NotificationUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public final class WebPanelManager {

    /**
     * Source of config, logger, data folder, resources and the team, application, alarm, premium,
     * playtime and restriction managers used by the handlers.
     */
    private final MinecraftAlarm plugin;
    /**
     * Null whenever the panel is not running; stop treats null as nothing to do, so calling it
     * twice is harmless.
     */
    private HttpServer server;
    /**
     * Holds -1 while stopped and the bound port while running; buildStateJson reports it as
     * webpanelPort.
     */
    private int activePort = -1;
    /**
     * Keys are the lowercase hex SHA-256 of the raw session cookie value, so neither this map nor
     * the session file holds the cookie itself. Values are replaced as whole records, never
     * changed in place.
     */
    private final Map<String, SessionState> sessions = new ConcurrentHashMap<>();
    /**
     * Per remote IP for login attempts; each array is {window start in epoch millis, attempts in
     * that window}, updated inside compute by isRateLimited.
     */
    private final Map<String, long[]> loginRateLimit = new ConcurrentHashMap<>();
    /**
     * Same layout as loginRateLimit, kept apart so public application submissions and logins count
     * against separate limits.
     */
    private final Map<String, long[]> applyRateLimit = new ConcurrentHashMap<>();
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * webpanel-sessions.yml in the plugin data folder; written by persistSessions and read back by
     * loadPersistedSessions on each start.
     */
    private final File sessionStoreFile;
    /**
     * Set once and never reset, so the long HTTPS hint appears at most once per manager instance
     * even across many reloads.
     */
    private boolean httpsSetupHintLogged = false;
    private static final String SESSION_COOKIE = "alarm_webpanel_session";
    private static final String CSRF_COOKIE = "alarm_webpanel_csrf";
    /**
     * 12 h = 12 × 60 × 60 × 1000 = 43,200,000 ms; the expiry slides forward on every successful
     * isAuthenticated call.
     */
    private static final long SESSION_TTL_MILLIS = 12L * 60L * 60L * 1000L;
    /**
     * 60 × 1000 = 60,000 ms, the fixed window used for both the login and the apply limits.
     */
    private static final long RATE_LIMIT_WINDOW_MILLIS = 60L * 1000L;

    /**
     * Only stores references and the session file path; no server is created until startOrReload
     * runs.
     */
    public WebPanelManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        this.sessionStoreFile = new File(plugin.getDataFolder(), "webpanel-sessions.yml");
    }

    /**
     * Synchronized together with stop, so a reload cannot overlap a shutdown. Any exception from
     * building the keystore, binding the port or starting the server is caught and logged; the
     * fields are then left as stop set them, so getActivePort stays -1.
     */
    public synchronized void startOrReload() {
        // Stopping first frees the old port and persists current sessions before the new server
        // tries to bind, which lets a reload reuse the same port.
        stop();
        if (!plugin.getPremiumManager().isFeatureActive("webpanel.enabled")) {
            return;
        }

        // Out-of-range values fall back to 8081 with a warning; for example 0 or 70000 are
        // rejected, while 1 and 65535 are kept.
        int configuredPort = plugin.getConfig().getInt("webpanel.port", 8081);
        if (configuredPort < 1 || configuredPort > 65535) {
            plugin.getLogger().warning("WebPanel-Port ungültig: " + configuredPort + " (nutze 8081)");
            configuredPort = 8081;
        }

        try {
            HttpServer httpServer = createServer(configuredPort);
            registerContexts(httpServer);

            // A cached pool creates threads on demand for concurrent requests; marking them daemon
            // keeps them from holding the JVM open on server shutdown.
            httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "alarm-webpanel");
                t.setDaemon(true);
                return t;
            }));

            httpServer.start();
            // Sessions are loaded only after start succeeds, so a failed bind leaves the in-memory
            // map untouched.
            loadPersistedSessions();
            // The server and port are recorded only once start returned, so stop never tries to
            // stop a server that never ran.
            this.server = httpServer;
            this.activePort = configuredPort;
            String scheme = isHttpsEnabled() ? "https" : "http";
            plugin.getLogger().info("WebPanel gestartet auf " + scheme + "://0.0.0.0:" + configuredPort + "/");
            if (!isHttpsEnabled()) {
                plugin.getLogger().warning("WebPanel laeuft ohne HTTPS. Nutze Reverse-Proxy/TLS oder aktiviere webpanel.https.enabled.");
                logHttpsSetupHintOnce(configuredPort);
            }
        } catch (Exception ex) {
            plugin.getLogger().severe("WebPanel konnte nicht gestartet werden (Port " + configuredPort + "): " + ex.getMessage());
        }
    }

    /**
     * Uses a zero-second delay, so open exchanges are not waited for. Persisting afterwards lets
     * logged-in browsers keep their sessions across a restart or reload.
     */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        server = null;
        activePort = -1;
        persistSessions();
        plugin.getLogger().info("WebPanel gestoppt.");
    }

    /**
     * Binds on every interface with backlog 0, which the HttpServer API treats as the system
     * default. The choice of plain or TLS server is made only here, at start time.
     */
    private HttpServer createServer(int configuredPort) throws Exception {
        if (!isHttpsEnabled()) {
            return HttpServer.create(new InetSocketAddress(configuredPort), 0);
        }

        SSLContext sslContext = buildSslContext();
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(configuredPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return httpsServer;
    }

    /**
     * Loads the keystore named in config and wraps it in an SSLContext. Missing path, missing
     * password or a missing file throw IllegalArgumentException, which startOrReload catches and
     * logs, so the panel then does not start at all.
     */
    private SSLContext buildSslContext() throws Exception {
        String rawPath = plugin.getConfig().getString("webpanel.https.keystore-path", "");
        if (rawPath == null || rawPath.isBlank()) {
            throw new IllegalArgumentException("webpanel.https.keystore-path fehlt");
        }

        String keystorePassword = plugin.getConfig().getString("webpanel.https.keystore-password", "");
        // The key password defaults to the keystore password, which covers the common PKCS12 case
        // where both are the same.
        String keyPassword = plugin.getConfig().getString("webpanel.https.key-password", keystorePassword);
        if (keystorePassword == null || keystorePassword.isBlank()) {
            throw new IllegalArgumentException("webpanel.https.keystore-password fehlt");
        }

        File keyStoreFile = new File(rawPath);
        // A relative path is resolved against the plugin data folder; for example "webpanel.p12"
        // becomes <dataFolder>/webpanel.p12, while an absolute path is used as given.
        if (!keyStoreFile.isAbsolute()) {
            keyStoreFile = new File(plugin.getDataFolder(), rawPath);
        }
        if (!keyStoreFile.exists()) {
            throw new IllegalArgumentException("Keystore nicht gefunden: " + keyStoreFile.getAbsolutePath());
        }

        // Keystore type defaults to PKCS12 and can be changed in config; an unknown type makes
        // KeyStore.getInstance throw and aborts the start.
        KeyStore keyStore = KeyStore.getInstance(plugin.getConfig().getString("webpanel.https.keystore-type", "PKCS12"));
        try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
            keyStore.load(in, keystorePassword.toCharArray());
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null key password is passed as an empty char array rather than null.
        keyManagerFactory.init(keyStore, keyPassword == null ? new char[0] : keyPassword.toCharArray());

        SSLContext sslContext = SSLContext.getInstance(plugin.getConfig().getString("webpanel.https.protocol", "TLS"));
        // Null trust managers and a null SecureRandom make JSSE use its defaults; only a server
        // certificate is configured here, no client certificate is required.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }

    /**
     * HttpServer routes a request to the registered context with the longest matching path prefix,
     * so "/" receives every path not covered by a longer entry and handleRoot must reject anything
     * but "/" itself. handleApplyPage does not check the path, so every request routed to its
     * context gets the page.
     */
    private void registerContexts(HttpServer httpServer) {
        httpServer.createContext("/", this::handleRoot);
        httpServer.createContext("/assets/", this::handleAssets);
        httpServer.createContext("/apply", this::handleApplyPage);
        httpServer.createContext("/api/state", this::handleState);
        httpServer.createContext("/api/config", this::handleConfig);
        httpServer.createContext("/api/auth/status", this::handleAuthStatus);
        httpServer.createContext("/api/auth/login", this::handleLogin);
        httpServer.createContext("/api/auth/logout", this::handleLogout);
        httpServer.createContext("/api/announcement", this::handleAnnouncement);
        httpServer.createContext("/api/messages", this::handleMessages);
        httpServer.createContext("/api/team", this::handleTeamAction);
        httpServer.createContext("/api/applications", this::handleApplications);
        httpServer.createContext("/api/apply/teams", this::handleApplyTeams);
        httpServer.createContext("/api/apply/submit", this::handleApplySubmit);
        httpServer.createContext("/api/apply/status", this::handleApplyStatus);
    }

    /**
     * Read from config on every call. createServer uses it once at start, while isSameOrigin and
     * buildSessionCookie read it per request, so a change to this setting only takes full effect
     * after startOrReload.
     */
    private boolean isHttpsEnabled() {
        return plugin.getConfig().getBoolean("webpanel.https.enabled", false);
    }

    /**
     * Prints the keytool and config.yml steps to the server log; the flag makes this a one-time
     * message per manager instance.
     */
    private void logHttpsSetupHintOnce(int port) {
        if (httpsSetupHintLogged) {
            return;
        }
        httpsSetupHintLogged = true;
        plugin.getLogger().warning("=== WebPanel HTTPS Setup (einmaliger Hinweis) ===");
        plugin.getLogger().warning("1) Erstelle ein Keystore (Beispiel):");
        plugin.getLogger().warning("   keytool -genkeypair -alias webpanel -keyalg RSA -keysize 2048 -validity 3650 -keystore plugins/MinecraftAlarm/webpanel.p12 -storetype PKCS12");
        plugin.getLogger().warning("2) Setze in config.yml:");
        plugin.getLogger().warning("   webpanel.https.enabled: true");
        plugin.getLogger().warning("   webpanel.https.keystore-path: webpanel.p12");
        plugin.getLogger().warning("   webpanel.https.keystore-password: <passwort>");
        plugin.getLogger().warning("   webpanel.https.key-password: <passwort>");
        plugin.getLogger().warning("3) Starte den Server neu und nutze danach: https://<host>:" + port + "/");
        plugin.getLogger().warning("==============================================");
    }

    /**
     * Returns -1 while the panel is stopped or failed to start.
     */
    public int getActivePort() {
        return activePort;
    }

    /**
     * Public and unauthenticated; the page itself must fetch /api/auth/status to learn whether a
     * login is needed. A 500 rather than 404 signals that the bundled index.html is absent from
     * the plugin jar.
     */
    private void handleRoot(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "Method Not Allowed", "text/plain; charset=utf-8");
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if (!"/".equals(path)) {
            sendText(exchange, 404, "Not Found", "text/plain; charset=utf-8");
            return;
        }

        byte[] page = readResourceBytes("webpanel/index.html");
        if (page == null) {
            sendText(exchange, 500, "WebPanel HTML fehlt.", "text/plain; charset=utf-8");
            return;
        }
        sendBytes(exchange, 200, page, "text/html; charset=utf-8");
    }

    /**
     * Serves files from the webpanel/assets/ resource folder. getPath returns the decoded path,
     * and any ".." or backslash is refused with 400, which keeps the lookup under that prefix; for
     * example /assets/../index.html returns 400 instead of the page.
     */
    private void handleAssets(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "Method Not Allowed", "text/plain; charset=utf-8");
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if (path == null || !path.startsWith("/assets/")) {
            sendText(exchange, 404, "Not Found", "text/plain; charset=utf-8");
            return;
        }

        String relative = path.substring("/assets/".length());
        if (relative.isBlank() || relative.contains("..") || relative.contains("\\")) {
            sendText(exchange, 400, "Bad Request", "text/plain; charset=utf-8");
            return;
        }

        String resourcePath = "webpanel/assets/" + relative;
        byte[] data = readResourceBytes(resourcePath);
        if (data == null) {
            sendText(exchange, 404, "Not Found", "text/plain; charset=utf-8");
            return;
        }

        // The content type comes only from the file extension of the requested name, via
        // detectContentType.
        sendBytes(exchange, 200, data, detectContentType(relative));
    }

    /**
     * Admin-only GET returning the snapshot built by buildStateJson on the main thread. If that
     * takes longer than three seconds the response is still 200 but carries ok:false with
     * state_timeout.
     */
    private void handleState(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "Method Not Allowed", "application/json; charset=utf-8");
            return;
        }

        if (!isAdmin(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
            return;
        }

        String body = getStateJsonSafely();
        sendText(exchange, 200, body, "application/json; charset=utf-8");
    }

    /**
     * GET needs only admin rights. POST checks, in order, origin and CSRF (403), admin (401) and
     * write permission (401), then applies the form body on the main thread through
     * updateEditableConfig; its JSON result is always sent with status 200.
     */
    private void handleConfig(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);

        if ("GET".equals(method)) {
            if (!isAdmin(exchange)) {
                sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
                return;
            }
            String body = getEditableConfigJson();
            sendText(exchange, 200, body, "application/json; charset=utf-8");
            return;
        }

        if ("POST".equals(method)) {
            if (!isSameOrigin(exchange) || !hasValidCsrf(exchange)) {
                sendText(exchange, 403, "{\"ok\":false,\"error\":\"csrf_failed\"}", "application/json; charset=utf-8");
                return;
            }

            if (!isAdmin(exchange)) {
                sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
                return;
            }

            if (!isWriteAuthorized(exchange)) {
                sendText(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}", "application/json; charset=utf-8");
                return;
            }

            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> payload = parseFormEncoded(requestBody);
            String result = updateEditableConfig(payload);
            sendText(exchange, 200, result, "application/json; charset=utf-8");
            return;
        }

        sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
    }

    /**
     * Answers without requiring login so the page can decide whether to show its login form.
     * authenticated is true when no password is configured, and calling isAuthenticated also
     * extends a live session. The CSRF token is echoed in the body because its cookie is HttpOnly
     * and page scripts cannot read it for the X-CSRF-Token header.
     */
    private void handleAuthStatus(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        boolean requiresLogin = isLoginRequired();
        boolean authenticated = !requiresLogin || isAuthenticated(exchange);
        SessionState sessionState = readSessionState(exchange);
        // admin here is the flag stored in the session record, so a client without a session reads
        // false even in setups where isAdmin lets every request through.
        boolean admin = sessionState != null && sessionState.admin();
        String csrfToken = sessionState == null ? "" : sessionState.csrfToken();
        sendText(
            exchange,
            200,
            "{\"ok\":true,\"requiresLogin\":" + requiresLogin + ",\"authenticated\":" + authenticated
                + ",\"admin\":" + admin + ",\"csrf\":\"" + escape(csrfToken) + "\"}",
                "application/json; charset=utf-8"
        );
    }

    /**
     * Order: method, a shortcut when no password is configured, per-IP rate limit, origin check,
     * password comparison, then creation of a new session. There is no CSRF check since no session
     * exists yet; the origin check takes that role.
     */
    private void handleLogin(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isLoginRequired()) {
            sendText(exchange, 200, "{\"ok\":true,\"authenticated\":true}", "application/json; charset=utf-8");
            return;
        }

            // The limit is keyed by the socket peer address, so all clients behind one proxy share
            // a bucket; every attempt counts, successful ones included, and the sixth POST from
            // one IP within 60 s gets 429.
            String remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (isRateLimited(remoteIp, loginRateLimit, 5, RATE_LIMIT_WINDOW_MILLIS)) {
                sendText(exchange, 429, "{\"ok\":false,\"error\":\"rate_limited\"}", "application/json; charset=utf-8");
                return;
            }

        if (!isSameOrigin(exchange)) {
            sendText(exchange, 403, "{\"ok\":false,\"error\":\"origin_forbidden\"}", "application/json; charset=utf-8");
            return;
        }

        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payload = parseFormEncoded(requestBody);
        String password = payload.getOrDefault("password", "");
        String providedEditToken = payload.getOrDefault("adminToken", "");
        String configuredPassword = plugin.getConfig().getString("webpanel.password", "");

        // Password comparison goes through constantTimeEquals, which hashes both sides first; the
        // blank check also rejects a login if the password was removed from config in the
        // meantime.
        if (configuredPassword == null || configuredPassword.isBlank() || !constantTimeEquals(configuredPassword, password)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"invalid_password\"}", "application/json; charset=utf-8");
            return;
        }

        String token = randomToken();
        String csrfToken = randomToken();
        // With no edit token configured every logged-in session is admin; otherwise only a login
        // that also sends a matching adminToken field gets admin rights.
        boolean admin = !isEditTokenConfigured() || isValidEditToken(providedEditToken);

        // Any session the browser already had is dropped so each login starts with a fresh token
        // and CSRF value rather than reusing the old ones.
        String oldToken = readSessionToken(exchange);
        if (oldToken != null) {
            sessions.remove(hashSha256(oldToken));
        }
        sessions.put(hashSha256(token), new SessionState(System.currentTimeMillis() + SESSION_TTL_MILLIS, admin, csrfToken));
        // Written to disk right away so the new session survives a restart even if stop is never
        // called.
        persistSessions();

        // maxAge -1 leaves out Max-Age, so both cookies end with the browser session; the
        // server-side expiresAt still limits how long the token is accepted.
        exchange.getResponseHeaders().add("Set-Cookie", buildSessionCookie(SESSION_COOKIE, token, -1, true));
        exchange.getResponseHeaders().add("Set-Cookie", buildSessionCookie(CSRF_COOKIE, csrfToken, -1, true));
        sendText(
            exchange,
            200,
            "{\"ok\":true,\"authenticated\":true,\"admin\":" + admin + ",\"csrf\":\"" + escape(csrfToken) + "\"}",
            "application/json; charset=utf-8"
        );
    }

    /**
     * Needs a valid CSRF token, which in login mode also requires an existing session. The session
     * is removed server-side and both cookies are cleared with Max-Age=0.
     */
    private void handleLogout(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isSameOrigin(exchange) || !hasValidCsrf(exchange)) {
            sendText(exchange, 403, "{\"ok\":false,\"error\":\"csrf_failed\"}", "application/json; charset=utf-8");
            return;
        }

        String token = readSessionToken(exchange);
        if (token != null) {
            sessions.remove(hashSha256(token));
            persistSessions();
        }

        exchange.getResponseHeaders().add("Set-Cookie", buildSessionCookie(SESSION_COOKIE, "", 0, true));
        exchange.getResponseHeaders().add("Set-Cookie", buildSessionCookie(CSRF_COOKIE, "", 0, true));
        sendText(exchange, 200, "{\"ok\":true}", "application/json; charset=utf-8");
    }

    /**
     * Origin and CSRF are checked before admin rights, so a request without a valid token gets 403
     * rather than 401. The broadcast runs on the main thread; if it has not finished within five
     * seconds, or throws, the client gets 500 announcement_failed.
     */
    private void handleAnnouncement(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isSameOrigin(exchange) || !hasValidCsrf(exchange)) {
            sendText(exchange, 403, "{\"ok\":false,\"error\":\"csrf_failed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isAdmin(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
            return;
        }

        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payload = parseFormEncoded(requestBody);
        String title = payload.getOrDefault("title", "").trim();
        String subtitle = payload.getOrDefault("subtitle", "").trim();

        if (title.isBlank()) {
            sendText(exchange, 400, "{\"ok\":false,\"error\":\"title_required\"}", "application/json; charset=utf-8");
            return;
        }

        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            NotificationUtil.broadcastAnnouncementTitle(plugin, title, subtitle);
            return "{\"ok\":true}";
        });
        try {
            sendText(exchange, 200, future.get(5, TimeUnit.SECONDS), "application/json; charset=utf-8");
        } catch (Exception ex) {
            sendText(exchange, 500, "{\"ok\":false,\"error\":\"announcement_failed\"}", "application/json; charset=utf-8");
        }
    }

    /**
     * Admin rights are checked before the method, so even a 405 answer requires a logged-in admin.
     * GET returns every message as a flat dotted key; POST sets one key after origin, CSRF and
     * write checks.
     */
    private void handleMessages(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);

        if (!isAdmin(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
            return;
        }

        if ("GET".equals(method)) {
            sendText(exchange, 200, getMessagesJsonSafely(), "application/json; charset=utf-8");
            return;
        }

        if (!"POST".equals(method)) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isSameOrigin(exchange) || !hasValidCsrf(exchange)) {
            sendText(exchange, 403, "{\"ok\":false,\"error\":\"csrf_failed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isWriteAuthorized(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}", "application/json; charset=utf-8");
            return;
        }

        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payload = parseFormEncoded(requestBody);
        String key = payload.getOrDefault("key", "").trim();
        String value = payload.getOrDefault("value", "");

        // Keys may only contain letters, digits, underscore, dot and dash; for example
        // "join.title" passes while "join title" or "" returns invalid_key. The value is not
        // trimmed and may be empty.
        if (key.isBlank() || !key.matches("[a-zA-Z0-9_.-]+")) {
            sendText(exchange, 400, "{\"ok\":false,\"error\":\"invalid_key\"}", "application/json; charset=utf-8");
            return;
        }

        String result = updateMessageEntry(key, value);
        sendText(exchange, 200, result, "application/json; charset=utf-8");
    }

    /**
     * Admin-only; here admin rights are checked before origin and CSRF, so an anonymous request
     * gets 401 rather than 403. Each action calls one TeamManager admin method whose returned text
     * is sent as message with ok:true and status 200, so the outcome must be read from that text.
     */
    private void handleTeamAction(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isAdmin(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isSameOrigin(exchange) || !hasValidCsrf(exchange)) {
            sendText(exchange, 403, "{\"ok\":false,\"error\":\"csrf_failed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isWriteAuthorized(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}", "application/json; charset=utf-8");
            return;
        }

        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payload = parseFormEncoded(requestBody);
        String action = payload.getOrDefault("action", "").trim().toLowerCase(Locale.ROOT);

        String result;
        switch (action) {
            case "rename-team" -> {
                String teamId = payload.getOrDefault("teamId", "").trim();
                String newName = payload.getOrDefault("newName", "").trim();
                result = plugin.getTeamManager().adminRenameTeam(teamId, newName);
            }
            case "set-team-color" -> {
                String teamId = payload.getOrDefault("teamId", "").trim();
                String color = payload.getOrDefault("color", "").trim();
                result = plugin.getTeamManager().adminSetTeamColor(teamId, color);
            }
            case "transfer-leader" -> {
                String teamId = payload.getOrDefault("teamId", "").trim();
                String newLeader = payload.getOrDefault("newLeader", "").trim();
                // Player names are resolved through findOfflinePlayerByName; a null result or a
                // player without UUID ends the request with 404.
                OfflinePlayer target = findOfflinePlayerByName(newLeader);
                if (target == null || target.getUniqueId() == null) {
                    sendText(exchange, 404, "{\"ok\":false,\"error\":\"new_leader_not_found\"}", "application/json; charset=utf-8");
                    return;
                }
                result = plugin.getTeamManager().adminTransferOwnership(teamId, target);
            }
            case "remove-member" -> {
                String playerName = payload.getOrDefault("player", "").trim();
                OfflinePlayer target = findOfflinePlayerByName(playerName);
                if (target == null || target.getUniqueId() == null) {
                    sendText(exchange, 404, "{\"ok\":false,\"error\":\"player_not_found\"}", "application/json; charset=utf-8");
                    return;
                }
                result = plugin.getTeamManager().adminRemovePlayerFromTeam(target);
            }
            case "assign-member" -> {
                String playerName = payload.getOrDefault("player", "").trim();
                String targetTeam = payload.getOrDefault("targetTeam", "").trim();
                OfflinePlayer target = findOfflinePlayerByName(playerName);
                if (target == null || target.getUniqueId() == null) {
                    sendText(exchange, 404, "{\"ok\":false,\"error\":\"player_not_found\"}", "application/json; charset=utf-8");
                    return;
                }
                if (targetTeam.isBlank()) {
                    sendText(exchange, 400, "{\"ok\":false,\"error\":\"target_team_missing\"}", "application/json; charset=utf-8");
                    return;
                }
                result = plugin.getTeamManager().adminAssignPlayerToTeam(target, targetTeam);
            }
            // Unlike create-empty-team this needs a leader and creates the team by assigning that
            // player to the given team name through adminAssignPlayerToTeam.
            case "create-team" -> {
                String teamName = payload.getOrDefault("teamName", "").trim();
                String leader = payload.getOrDefault("leader", "").trim();
                if (teamName.isBlank() || leader.isBlank()) {
                    sendText(exchange, 400, "{\"ok\":false,\"error\":\"team_or_leader_missing\"}", "application/json; charset=utf-8");
                    return;
                }
                OfflinePlayer target = findOfflinePlayerByName(leader);
                if (target == null || target.getUniqueId() == null) {
                    sendText(exchange, 404, "{\"ok\":false,\"error\":\"leader_not_found\"}", "application/json; charset=utf-8");
                    return;
                }
                result = plugin.getTeamManager().adminAssignPlayerToTeam(target, teamName);
            }
            case "create-empty-team" -> {
                String teamName = payload.getOrDefault("teamName", "").trim();
                if (teamName.isBlank()) {
                    sendText(exchange, 400, "{\"ok\":false,\"error\":\"team_name_missing\"}", "application/json; charset=utf-8");
                    return;
                }
                result = plugin.getTeamManager().adminCreateEmptyTeam(teamName);
            }
            default -> {
                sendText(exchange, 400, "{\"ok\":false,\"error\":\"unknown_action\"}", "application/json; charset=utf-8");
                return;
            }
        }

        sendText(exchange, 200, "{\"ok\":true,\"message\":\"" + escape(result) + "\"}", "application/json; charset=utf-8");
    }

    /**
     * Scans every known offline player for a case-insensitive name match first, so "steve" finds a
     * stored "Steve". Only when nothing matches does it fall back to
     * Bukkit.getOfflinePlayer(name), which returns an object even for names the server has never
     * seen, so for a non-blank name the caller's null check rarely triggers.
     */
    private OfflinePlayer findOfflinePlayerByName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String offlineName = offline.getName();
            if (offlineName != null && offlineName.equalsIgnoreCase(name)) {
                return offline;
            }
        }

        return Bukkit.getOfflinePlayer(name);
    }

    /**
     * Runs buildMessagesJson on the main thread and waits up to three seconds; a timeout or
     * failure yields an ok:false body that handleMessages still sends with status 200.
     */
    private String getMessagesJsonSafely() {
        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, this::buildMessagesJson);
        try {
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return "{\"ok\":false,\"error\":\"messages_timeout\"}";
        }
    }

    /**
     * Reads messages.yml fresh on every call and flattens it into dotted keys in file order, since
     * flattenMessages fills a LinkedHashMap; for example a section join containing title: Hi
     * appears as "join.title":"Hi". Every value is sent as a JSON string.
     */
    private String buildMessagesJson() {
        YamlConfiguration messages = loadMessagesFile();
        Map<String, String> entries = new LinkedHashMap<>();
        flattenMessages(messages, "", entries);

        StringBuilder json = new StringBuilder(8192);
        json.append("{");
        json.append("\"ok\":true,");
        json.append("\"messages\":{");
        int i = 0;
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (i++ > 0) {
                json.append(',');
            }
            json.append("\"").append(escape(entry.getKey())).append("\":\"").append(escape(entry.getValue())).append("\"");
        }
        json.append("}");
        json.append("}");
        return json.toString();
    }

    /**
     * Runs on the main thread: writes the value into messages.yml and also into config.yml under
     * messages.<key>, saving both. A save error gives messages_save_failed; waiting longer than
     * five seconds gives messages_update_timeout, though the scheduled task itself is not
     * cancelled by the timeout and may still complete.
     */
    private String updateMessageEntry(String key, String value) {
        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            try {
                YamlConfiguration messages = loadMessagesFile();
                messages.set(key, value);
                File file = new File(plugin.getDataFolder(), "messages.yml");
                messages.save(file);

                plugin.getConfig().set("messages." + key, value);
                plugin.saveConfig();

                return "{\"ok\":true}";
            } catch (Exception ex) {
                return "{\"ok\":false,\"error\":\"messages_save_failed\"}";
            }
        });

        try {
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return "{\"ok\":false,\"error\":\"messages_update_timeout\"}";
        }
    }

    /**
     * If messages.yml is missing, the bundled default is copied out first; saveResource with false
     * never overwrites an existing file.
     */
    private YamlConfiguration loadMessagesFile() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Walks the section tree depth first, joining keys with dots; a nested section recurses with
     * the longer prefix. Null values are skipped and other values pass through String.valueOf, so
     * a list becomes text such as "[a, b]".
     */
    private void flattenMessages(ConfigurationSection section, String prefix, Map<String, String> out) {
        for (String key : section.getKeys(false)) {
            String path = prefix.isBlank() ? key : (prefix + "." + key);
            if (section.isConfigurationSection(key)) {
                ConfigurationSection child = section.getConfigurationSection(key);
                if (child != null) {
                    flattenMessages(child, path, out);
                }
            } else {
                Object value = section.get(key);
                if (value != null) {
                    out.put(path, String.valueOf(value));
                }
            }
        }
    }

    /**
     * Login mode is switched on only by a non-blank webpanel.password; without it every request
     * counts as authenticated.
     */
    private boolean isLoginRequired() {
        String password = plugin.getConfig().getString("webpanel.password", "");
        return password != null && !password.isBlank();
    }

    /**
     * Looks up the session by the hash of its cookie and, inside one atomic compute, either drops
     * it (returning null removes the entry) when missing or expired, or replaces it with a record
     * expiring 12 hours from now. For example a session due at T that is used at T minus one
     * second is extended to that moment plus 12 h. The extension lives only in memory until the
     * next persistSessions call.
     */
    private boolean isAuthenticated(HttpExchange exchange) {
        if (!isLoginRequired()) {
            return true;
        }

        String token = readSessionToken(exchange);
        if (token == null || token.isBlank()) {
            return false;
        }

        long now = System.currentTimeMillis();
        String tokenHash = hashSha256(token);
        SessionState refreshed = sessions.compute(tokenHash, (k, v) -> {
            if (v == null || v.expiresAt() < now) {
                return null;
            }
            return new SessionState(now + SESSION_TTL_MILLIS, v.admin(), v.csrfToken());
        });

        return refreshed != null;
    }

    /**
     * Plain lookup by token hash with no expiry check and no refresh; callers that care about
     * expiry call isAuthenticated as well.
     */
    private SessionState readSessionState(HttpExchange exchange) {
        String token = readSessionToken(exchange);
        if (token == null || token.isBlank()) {
            return null;
        }
        return sessions.get(hashSha256(token));
    }

    /**
     * Authentication comes first; without a configured edit token every authenticated client is
     * admin, and with no password set as well this means every request. With an edit token only
     * sessions created with a valid adminToken pass.
     */
    private boolean isAdmin(HttpExchange exchange) {
        if (!isAuthenticated(exchange)) {
            return false;
        }
        if (!isEditTokenConfigured()) {
            return true;
        }
        SessionState state = readSessionState(exchange);
        return state != null && state.admin();
    }

    private String readSessionToken(HttpExchange exchange) {
        return readCookie(exchange, SESSION_COOKIE);
    }

    /**
     * Parses every Cookie header by splitting on semicolons; pairs without '=' or with an empty
     * name are skipped, and the first pair with the exact name wins. Values are returned trimmed
     * but not URL-decoded, which suits the base64url tokens written by randomToken.
     */
    private String readCookie(HttpExchange exchange, String cookieName) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }

        for (String header : cookies) {
            String[] pairs = header.split(";");
            for (String pair : pairs) {
                String trimmed = pair.trim();
                int idx = trimmed.indexOf('=');
                if (idx <= 0) {
                    continue;
                }
                String key = trimmed.substring(0, idx).trim();
                String value = trimmed.substring(idx + 1).trim();
                if (cookieName.equals(key)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Writes are allowed when no edit token is configured, when the request belongs to an admin
     * session, or when an X-Webpanel-Token header carries a valid edit token; only the first such
     * header is checked.
     */
    private boolean isWriteAuthorized(HttpExchange exchange) {
        if (!isEditTokenConfigured()) {
            return true;
        }

        if (isAdmin(exchange)) {
            return true;
        }

        List<String> tokenHeaders = exchange.getRequestHeaders().get("X-Webpanel-Token");
        if (tokenHeaders == null || tokenHeaders.isEmpty()) {
            return false;
        }

        String token = tokenHeaders.getFirst();
        return isValidEditToken(token);
    }

    /**
     * Either the plain edit-token or the edit-token-hash setting switches on the admin split; both
     * blank means every authenticated client is admin.
     */
    private boolean isEditTokenConfigured() {
        String configuredToken = plugin.getConfig().getString("webpanel.edit-token", "");
        String configuredHash = plugin.getConfig().getString("webpanel.edit-token-hash", "");
        return (configuredToken != null && !configuredToken.isBlank())
                || (configuredHash != null && !configuredHash.isBlank());
    }

    /**
     * When a hash is configured it takes precedence and the plain token setting is ignored. A
     * leading "sha256:" (any case) is stripped, and the rest is compared with the lowercase hex
     * produced by hashSha256, so the configured hex must be written in lowercase to match.
     */
    private boolean isValidEditToken(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }

        String configuredHash = plugin.getConfig().getString("webpanel.edit-token-hash", "");
        if (configuredHash != null && !configuredHash.isBlank()) {
            String normalized = configuredHash.toLowerCase(Locale.ROOT).startsWith("sha256:")
                ? configuredHash.substring("sha256:".length())
                : configuredHash;
            return constantTimeEquals(hashSha256(token), normalized);
        }

        String configuredToken = plugin.getConfig().getString("webpanel.edit-token", "");
        return configuredToken != null && !configuredToken.isBlank() && constantTimeEquals(configuredToken, token);
    }

    /**
     * Double-submit check: in login mode both the CSRF cookie and the X-CSRF-Token header must
     * equal the token stored in the caller's session. GET, HEAD and OPTIONS always pass, and
     * without login mode every request passes.
     */
    private boolean hasValidCsrf(HttpExchange exchange) {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        if ("GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method)) {
            return true;
        }

        if (!isLoginRequired()) {
            return true;
        }

        SessionState state = readSessionState(exchange);
        if (state == null) {
            return false;
        }

        String csrfCookie = readCookie(exchange, CSRF_COOKIE);
        List<String> csrfHeaders = exchange.getRequestHeaders().get("X-CSRF-Token");
        if (csrfCookie == null || csrfHeaders == null || csrfHeaders.isEmpty()) {
            return false;
        }

        String csrfHeader = csrfHeaders.getFirst();
        return constantTimeEquals(state.csrfToken(), csrfCookie) && constantTimeEquals(state.csrfToken(), csrfHeader);
    }

    private boolean isSameOrigin(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            return false;
        }

        String expectedOrigin = (isHttpsEnabled() ? "https://" : "http://") + host;
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin != null && !origin.isBlank()) {
            return origin.equalsIgnoreCase(expectedOrigin);
        }

        String referer = exchange.getRequestHeaders().getFirst("Referer");
        if (referer != null && !referer.isBlank()) {
            try {
                URI refererUri = URI.create(referer);
                String refererOrigin = refererUri.getScheme() + "://" + refererUri.getAuthority();
                return refererOrigin.equalsIgnoreCase(expectedOrigin);
            } catch (Exception ignored) {
                return false;
            }
        }

        return false;
    }

    /**
     * Parses an x-www-form-urlencoded body into a map: a pair without '=' gets an empty value,
     * blank keys are dropped and a repeated key keeps its last value. For example "a=1&b&a=2"
     * yields a=2 and b="".
     */
    private Map<String, String> parseFormEncoded(String body) {
        Map<String, String> values = new HashMap<>();
        if (body == null || body.isBlank()) {
            return values;
        }

        String[] pairs = body.split("&");
        for (String pair : pairs) {
            if (pair.isBlank()) {
                continue;
            }
            int index = pair.indexOf('=');
            String rawKey = index >= 0 ? pair.substring(0, index) : pair;
            String rawValue = index >= 0 ? pair.substring(index + 1) : "";
            String key = decode(rawKey);
            String value = decode(rawValue);
            if (!key.isBlank()) {
                values.put(key, value);
            }
        }
        return values;
    }

    /**
     * URL-decodes as UTF-8, turning '+' into a space; malformed escapes such as "%zz" make
     * URLDecoder throw and the value becomes an empty string.
     */
    private String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Public page with no login or origin check; a missing apply.html gives 404 here, unlike the
     * 500 used for index.html.
     */
    private void handleApplyPage(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "Method Not Allowed", "text/plain; charset=utf-8");
            return;
        }

        byte[] page = readResourceBytes("webpanel/apply.html");
        if (page == null) {
            sendText(exchange, 404, "Apply-Seite nicht gefunden.", "text/plain; charset=utf-8");
            return;
        }
        sendBytes(exchange, 200, page, "text/html; charset=utf-8");
    }

    /**
     * Public list of teams that are not eliminated, with id, name and colour, built on the main
     * thread; after three seconds without a result the client gets 500.
     */
    private void handleApplyTeams(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            StringBuilder json = new StringBuilder();
            json.append("{\"ok\":true,\"teams\":[");
            int i = 0;
            for (Team t : plugin.getTeamManager().getTeams().values()) {
                if (t.isEliminated()) continue;
                if (i++ > 0) json.append(',');
                json.append('{');
                json.append("\"id\":\"").append(escape(t.getId())).append("\",");
                json.append("\"name\":\"").append(escape(t.getName())).append("\",");
                json.append("\"color\":\"").append(escape(t.getColorName())).append("\"");
                json.append('}');
            }
            json.append("]}");
            return json.toString();
        });

        try {
            sendText(exchange, 200, future.get(3, TimeUnit.SECONDS), "application/json; charset=utf-8");
        } catch (Exception ex) {
            sendText(exchange, 500, "{\"ok\":false,\"error\":\"timeout\"}", "application/json; charset=utf-8");
        }
    }

    /**
     * Public endpoint limited to three submissions per IP per minute. The form fields username and
     * teamId are trimmed and handed to the application manager on the main thread; a non-null
     * string from submit is that manager's error and is returned as the error field.
     */
    private void handleApplySubmit(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (plugin.getApplicationManager() == null) {
            sendText(exchange, 503, "{\"ok\":false,\"error\":\"applications_disabled\"}", "application/json; charset=utf-8");
            return;
        }

        String remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (isRateLimited(remoteIp, applyRateLimit, 3, RATE_LIMIT_WINDOW_MILLIS)) {
            sendText(exchange, 429, "{\"ok\":false,\"error\":\"rate_limited\"}", "application/json; charset=utf-8");
            return;
        }

        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payload = parseFormEncoded(requestBody);
        String playerName = payload.getOrDefault("username", "").trim();
        String teamId = payload.getOrDefault("teamId", "").trim();

        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            String error = plugin.getApplicationManager().submit(playerName, teamId);
            if (error != null) {
                return "{\"ok\":false,\"error\":\"" + escape(error) + "\"}";
            }
            return "{\"ok\":true}";
        });

        try {
            String result = future.get(5, TimeUnit.SECONDS);
            // The status code is chosen by looking for "ok":true in the built JSON; for example a
            // manager error gives {"ok":false,...} and therefore 400, while a successful submit
            // gives 200.
            int code = result.contains("\"ok\":true") ? 200 : 400;
            sendText(exchange, code, result, "application/json; charset=utf-8");
        } catch (Exception ex) {
            sendText(exchange, 500, "{\"ok\":false,\"error\":\"submit_timeout\"}", "application/json; charset=utf-8");
        }
    }

    /**
     * Public lookup of the newest application for a player name, taken from the first username=
     * parameter of the query. The team names fall back to the stored team ids when those teams no
     * longer exist.
     */
    private void handleApplyStatus(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }
        if (plugin.getApplicationManager() == null) {
            sendText(exchange, 503, "{\"ok\":false,\"error\":\"applications_disabled\"}", "application/json; charset=utf-8");
            return;
        }

        String query = exchange.getRequestURI().getQuery();
        String username = "";
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("username=")) {
                    username = decode(part.substring("username=".length())).trim();
                    break;
                }
            }
        }
        if (username.isBlank()) {
            sendText(exchange, 400, "{\"ok\":false,\"error\":\"username_missing\"}", "application/json; charset=utf-8");
            return;
        }

        final String finalUsername = username;
        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            com.zennotor.alarm.model.TeamApplication app =
                    plugin.getApplicationManager().getLatestByName(finalUsername);
            if (app == null) {
                return "{\"ok\":true,\"found\":false}";
            }
            StringBuilder json = new StringBuilder("{\"ok\":true,\"found\":true,");
            json.append("\"status\":\"").append(app.getStatus().name()).append("\",");
            json.append("\"targetTeam\":\"").append(escape(app.getTargetTeamId())).append("\",");
            json.append("\"submittedAt\":").append(app.getSubmittedAt()).append(",");
            json.append("\"reviewedAt\":").append(app.getReviewedAt());
            if (app.getFinalTeamId() != null) {
                json.append(",\"finalTeam\":\"").append(escape(app.getFinalTeamId())).append("\"");
            }
            Team team =
                    plugin.getTeamManager().getTeamById(app.getTargetTeamId());
            json.append(",\"targetTeamName\":\"")
                .append(escape(team == null ? app.getTargetTeamId() : team.getName())).append("\"");
            if (app.getFinalTeamId() != null) {
                Team finalTeam =
                        plugin.getTeamManager().getTeamById(app.getFinalTeamId());
                json.append(",\"finalTeamName\":\"")
                    .append(escape(finalTeam == null ? app.getFinalTeamId() : finalTeam.getName())).append("\"");
            }
            json.append('}');
            return json.toString();
        });

        try {
            sendText(exchange, 200, future.get(3, TimeUnit.SECONDS), "application/json; charset=utf-8");
        } catch (Exception ex) {
            sendText(exchange, 500, "{\"ok\":false,\"error\":\"status_timeout\"}", "application/json; charset=utf-8");
        }
    }

    /**
     * Admin rights are required for every method here. GET lists all applications; POST runs
     * accept, reject or reassign after origin, CSRF and write checks. Any completed task is sent
     * with 200, including unknown_action, and only the five-second wait timing out gives 500.
     */
    private void handleApplications(HttpExchange exchange) throws IOException {
        if (!isAdmin(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"auth_required\"}", "application/json; charset=utf-8");
            return;
        }
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);

        if ("GET".equals(method)) {
            java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, this::buildApplicationsJson);
            try {
                sendText(exchange, 200, future.get(3, TimeUnit.SECONDS), "application/json; charset=utf-8");
            } catch (Exception ex) {
                sendText(exchange, 500, "{\"ok\":false,\"error\":\"timeout\"}", "application/json; charset=utf-8");
            }
            return;
        }

        if (!"POST".equals(method)) {
            sendText(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "application/json; charset=utf-8");
            return;
        }

        if (!isSameOrigin(exchange) || !hasValidCsrf(exchange)) {
            sendText(exchange, 403, "{\"ok\":false,\"error\":\"csrf_failed\"}", "application/json; charset=utf-8");
            return;
        }
        if (!isWriteAuthorized(exchange)) {
            sendText(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}", "application/json; charset=utf-8");
            return;
        }

        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> payload = parseFormEncoded(requestBody);
        String action = payload.getOrDefault("action", "").trim().toLowerCase(Locale.ROOT);
        String id = payload.getOrDefault("id", "").trim();

        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            if (plugin.getApplicationManager() == null) {
                return "{\"ok\":false,\"error\":\"applications_disabled\"}";
            }
            String result;
            switch (action) {
                case "accept" -> result = plugin.getApplicationManager().accept(id);
                case "reject" -> result = plugin.getApplicationManager().reject(id);
                case "reassign" -> {
                    String targetTeam = payload.getOrDefault("targetTeam", "").trim();
                    result = plugin.getApplicationManager().reassign(id, targetTeam);
                }
                default -> {
                    return "{\"ok\":false,\"error\":\"unknown_action\"}";
                }
            }
            return "{\"ok\":true,\"message\":\"" + escape(result) + "\"}";
        });

        try {
            sendText(exchange, 200, future.get(5, TimeUnit.SECONDS), "application/json; charset=utf-8");
        } catch (Exception ex) {
            sendText(exchange, 500, "{\"ok\":false,\"error\":\"timeout\"}", "application/json; charset=utf-8");
        }
    }

    /**
     * Copies the manager's applications into a new list before sorting, newest submittedAt first,
     * so the manager's own collection order is not changed. Team names fall back to ids for teams
     * that no longer exist, and the final team fields appear only when a final team id is set.
     */
    private String buildApplicationsJson() {
        if (plugin.getApplicationManager() == null) {
            return "{\"ok\":false,\"error\":\"applications_disabled\"}";
        }
        StringBuilder json = new StringBuilder("{\"ok\":true,\"applications\":[");
        int i = 0;
        List<com.zennotor.alarm.model.TeamApplication> sorted =
                new ArrayList<>(plugin.getApplicationManager().getAll());
        sorted.sort(Comparator.comparingLong(com.zennotor.alarm.model.TeamApplication::getSubmittedAt).reversed());
        for (com.zennotor.alarm.model.TeamApplication app : sorted) {
            if (i++ > 0) json.append(',');
            json.append('{');
            json.append("\"id\":\"").append(escape(app.getId())).append("\",");
            json.append("\"playerName\":\"").append(escape(app.getPlayerName())).append("\",");
            json.append("\"targetTeamId\":\"").append(escape(app.getTargetTeamId())).append("\",");
            json.append("\"status\":\"").append(app.getStatus().name()).append("\",");
            json.append("\"submittedAt\":").append(app.getSubmittedAt()).append(",");
            json.append("\"reviewedAt\":").append(app.getReviewedAt());
            Team team = plugin.getTeamManager().getTeamById(app.getTargetTeamId());
            json.append(",\"targetTeamName\":\"")
                .append(escape(team == null ? app.getTargetTeamId() : team.getName())).append("\"");
            if (app.getFinalTeamId() != null) {
                json.append(",\"finalTeamId\":\"").append(escape(app.getFinalTeamId())).append("\"");
                Team finalTeam = plugin.getTeamManager().getTeamById(app.getFinalTeamId());
                json.append(",\"finalTeamName\":\"")
                    .append(escape(finalTeam == null ? app.getFinalTeamId() : finalTeam.getName())).append("\"");
            }
            json.append('}');
        }
        json.append("]}");
        return json.toString();
    }

    /**
     * Waits up to three seconds for buildEditableConfigJson on the main thread; a timeout returns
     * config_timeout as an ok:false body.
     */
    private String getEditableConfigJson() {
        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, this::buildEditableConfigJson);
        try {
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return "{\"ok\":false,\"error\":\"config_timeout\"}";
        }
    }

    /**
     * Booleans and numbers from getBlockerValues are written as bare JSON values and anything else
     * as a quoted string; the two restriction lists are sent as arrays of strings in config order.
     */
    private String buildEditableConfigJson() {
        StringBuilder json = new StringBuilder(4096);
        json.append("{");
        json.append("\"ok\":true,");

        json.append("\"blocker\":{");
        Map<String, Object> blockerValues = getBlockerValues();
        int i = 0;
        for (Map.Entry<String, Object> entry : blockerValues.entrySet()) {
            if (i++ > 0) json.append(',');
            json.append("\"").append(escape(entry.getKey())).append("\":");
            Object value = entry.getValue();
            if (value instanceof Boolean || value instanceof Number) {
                json.append(value);
            } else {
                json.append("\"").append(escape(String.valueOf(value))).append("\"");
            }
        }
        json.append("},");

        json.append("\"restrictions\":{");
        json.append("\"bannedEnchantments\":[");
        List<String> enchants = plugin.getConfig().getStringList("restrictions.banned-enchantments");
        for (int e = 0; e < enchants.size(); e++) {
            if (e > 0) json.append(',');
            json.append("\"").append(escape(enchants.get(e))).append("\"");
        }
        json.append("],");
        json.append("\"bannedCraftItems\":[");
        List<String> craft = plugin.getConfig().getStringList("restrictions.banned-craft-items");
        for (int c = 0; c < craft.size(); c++) {
            if (c > 0) json.append(',');
            json.append("\"").append(escape(craft.get(c))).append("\"");
        }
        json.append("]");
        json.append("}");

        json.append("}");
        return json.toString();
    }

    /**
     * Applies the form on the main thread and waits up to five seconds; a timeout returns
     * update_timeout even though the scheduled change may still be applied afterwards.
     */
    private String updateEditableConfig(Map<String, String> payload) {
        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> applyEditableConfig(payload));
        try {
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return "{\"ok\":false,\"error\":\"update_timeout\"}";
        }
    }

    /**
     * Only keys listed by getBlockerValues can change; a field missing from the form keeps its
     * value, and an unparsable one falls back to the current value, so blocker.crystalcooldown=abc
     * keeps 60. Both restriction lists are replaced as a whole, so an absent field clears its
     * list. If any restriction entry is invalid the method returns before saveConfig, with the
     * blocker values already set in the in-memory config.
     */
    private String applyEditableConfig(Map<String, String> payload) {
        try {
            Map<String, Object> blockerValues = getBlockerValues();
            for (String key : blockerValues.keySet()) {
                String field = "blocker." + key;
                if (!payload.containsKey(field)) {
                    continue;
                }

                Object oldValue = blockerValues.get(key);
                String raw = payload.get(field);
                if (oldValue instanceof Boolean) {
                    plugin.getConfig().set(field, parseBoolean(raw, (Boolean) oldValue));
                } else if (oldValue instanceof Integer) {
                    plugin.getConfig().set(field, parseInt(raw, (Integer) oldValue));
                }
            }

            boolean anchorPvp = plugin.getConfig().getBoolean("blocker.disableanchorpvp", true);
            plugin.getConfig().set("blocker.diasbleanchorpvp", anchorPvp);

            String bannedEnchantmentsRaw = payload.getOrDefault("restrictions.banned-enchantments", "");
            String bannedCraftRaw = payload.getOrDefault("restrictions.banned-craft-items", "");

            List<String> invalidEntries = new ArrayList<>();
            // One invalidEntries list collects rejects from both validators, so a single bad
            // enchantment or material blocks saving both lists.
            List<String> validEnchantments = validateBannedEnchantments(splitCsvLines(bannedEnchantmentsRaw), invalidEntries);
            List<String> validCraftItems = validateBannedCraftItems(splitCsvLines(bannedCraftRaw), invalidEntries);

            if (!invalidEntries.isEmpty()) {
                return "{\"ok\":false,\"error\":\"invalid_restriction_values\",\"invalid\":\"" + escape(String.join(",", invalidEntries)) + "\"}";
            }

            plugin.getConfig().set("restrictions.banned-enchantments", validEnchantments);
            plugin.getConfig().set("restrictions.banned-craft-items", validCraftItems);

            // Saving first and then reloading the restriction manager makes the new lists take
            // effect without a restart.
            plugin.saveConfig();
            plugin.getRestrictionManager().reload();
            return "{\"ok\":true}";
        } catch (Exception ex) {
            // Any failure is reported with its message; a null message becomes an empty error
            // string through escape.
            return "{\"ok\":false,\"error\":\"" + escape(ex.getMessage()) + "\"}";
        }
    }

    /**
     * Fixed set of editable blocker keys with their defaults; the LinkedHashMap keeps this order
     * in the JSON, and the stored type of each value decides whether applyEditableConfig parses it
     * as a boolean or an integer.
     */
    private Map<String, Object> getBlockerValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("noopgap", plugin.getConfig().getBoolean("blocker.noopgap", true));
        values.put("nonether", plugin.getConfig().getBoolean("blocker.nonether", true));
        values.put("Nototems", plugin.getConfig().getBoolean("blocker.Nototems", true));
        values.put("fireworkplacementallowed", plugin.getConfig().getBoolean("blocker.fireworkplacementallowed", false));
        values.put("nonetherite", plugin.getConfig().getBoolean("blocker.nonetherite", true));
        values.put("fireworkCrossbowEnabled", plugin.getConfig().getBoolean("blocker.fireworkCrossbowEnabled", false));
        values.put("allow-punch", plugin.getConfig().getBoolean("blocker.allow-punch", false));
        values.put("allow-mending", plugin.getConfig().getBoolean("blocker.allow-mending", false));
        values.put("villagerTradingDisabled", plugin.getConfig().getBoolean("blocker.villagerTradingDisabled", true));
        values.put("disableMaceDamage", plugin.getConfig().getBoolean("blocker.disableMaceDamage", true));
        values.put("disablecrystalpvp", plugin.getConfig().getBoolean("blocker.disablecrystalpvp", true));
        values.put("disableanchorpvp", plugin.getConfig().getBoolean("blocker.disableanchorpvp", true));
        values.put("crystalcooldown", plugin.getConfig().getInt("blocker.crystalcooldown", 60));
        values.put("anchorcooldown", plugin.getConfig().getInt("blocker.anchorcooldown", 60));
        return values;
    }

    /**
     * Accepts 1, true, on, yes and 0, false, off, no after trimming and lowercasing, so " YES " is
     * true; any other text, and null, returns the fallback.
     */
    private boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null) {
            return fallback;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("1") || normalized.equals("true") || normalized.equals("on") || normalized.equals("yes")) {
            return true;
        }
        if (normalized.equals("0") || normalized.equals("false") || normalized.equals("off") || normalized.equals("no")) {
            return false;
        }
        return fallback;
    }

    /**
     * A null or non-numeric input throws inside the try and yields the fallback; "  42 " gives 42.
     * No range check is applied.
     */
    private int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Splits on newlines and commas after turning carriage returns into newlines; CRLF therefore
     * leaves an empty chunk, which the blank filter removes. For example "SHARPNESS:5,
     * \r\nMENDING:1" becomes SHARPNESS:5 and MENDING:1.
     */
    private List<String> splitCsvLines(String raw) {
        if (raw == null || raw.isBlank()) {
            return new ArrayList<>();
        }
        String normalized = raw.replace("\r", "\n");
        String[] chunks = normalized.split("\\n|,");
        List<String> values = new ArrayList<>();
        java.util.Arrays.stream(chunks)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .forEach(values::add);
        return values;
    }

    /**
     * Each entry must have exactly one colon separating an enchantment name from a level of at
     * least 1; the name is uppercased and looked up with Enchantment.getByName. Valid entries are
     * normalised, so "sharpness: 05" is stored as "SHARPNESS:5", while "minecraft:sharpness:5" has
     * three parts and is rejected.
     */
    private List<String> validateBannedEnchantments(List<String> rawValues, List<String> invalidEntries) {
        List<String> valid = new ArrayList<>();
        for (String raw : rawValues) {
            String[] split = raw.split(":");
            if (split.length != 2) {
                invalidEntries.add(raw);
                continue;
            }

            String enchantName = split[0].trim().toUpperCase(Locale.ROOT);
            Enchantment enchantment = Enchantment.getByName(enchantName);
            int level;
            try {
                level = Integer.parseInt(split[1].trim());
            } catch (NumberFormatException ex) {
                invalidEntries.add(raw);
                continue;
            }

            if (enchantment == null || level < 1) {
                invalidEntries.add(raw);
                continue;
            }
            valid.add(enchantName + ":" + level);
        }
        return valid;
    }

    /**
     * Resolves each name through Material.matchMaterial and stores the canonical enum name, so
     * "diamond_sword" is stored as DIAMOND_SWORD; unknown names and any air material are rejected.
     */
    private List<String> validateBannedCraftItems(List<String> rawValues, List<String> invalidEntries) {
        List<String> valid = new ArrayList<>();
        for (String raw : rawValues) {
            String materialName = raw.trim().toUpperCase(Locale.ROOT);
            Material material = Material.matchMaterial(materialName);
            if (material == null || material.isAir()) {
                invalidEntries.add(raw);
                continue;
            }
            valid.add(material.name());
        }
        return valid;
    }

    /**
     * Waits up to three seconds for buildStateJson on the main thread; a timeout produces
     * state_timeout inside a 200 response.
     */
    private String getStateJsonSafely() {
        java.util.concurrent.Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, this::buildStateJson);
        try {
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return "{\"ok\":false,\"error\":\"state_timeout\"}";
        }
    }

    /**
     * Must run on the main thread since it reads online players, health, worlds and manager state.
     * Every known player with both UUID and name is listed alphabetically, ignoring case; live
     * values come from the matching online player by UUID, and offline players get health -1,
     * playtime -1 and world "-".
     */
    private String buildStateJson() {
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        onlinePlayers.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        Map<UUID, Player> onlineById = new HashMap<>();
        for (Player online : onlinePlayers) {
            onlineById.put(online.getUniqueId(), online);
        }

        List<OfflinePlayer> knownPlayers = new ArrayList<>();
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.getUniqueId() == null || offlinePlayer.getName() == null) {
                continue;
            }
            knownPlayers.add(offlinePlayer);
        }
        knownPlayers.sort(Comparator.comparing(OfflinePlayer::getName, String.CASE_INSENSITIVE_ORDER));

        StringBuilder json = new StringBuilder(8192);
        json.append("{");
        json.append("\"ok\":true,");
        json.append("\"timestamp\":").append(System.currentTimeMillis()).append(',');

        json.append("\"server\":{");
        json.append("\"name\":\"").append(escape(Bukkit.getName())).append("\",");
        json.append("\"motd\":\"").append(escape(Bukkit.getMotd())).append("\",");
        json.append("\"ip\":\"").append(escape(Bukkit.getIp())).append("\",");
        json.append("\"port\":").append(Bukkit.getPort()).append(',');
        json.append("\"webpanelPort\":").append(activePort).append(',');
        json.append("\"alarmActive\":").append(plugin.getAlarmManager().isActive()).append(',');
        json.append("\"safePhase\":").append(plugin.getAlarmManager().isInSafePhase()).append(',');
        json.append("\"safePhaseSeconds\":").append(plugin.getAlarmManager().getSafePhaseRemainingSeconds());
        json.append("},");

        json.append("\"stats\":{");
        json.append("\"online\":").append(onlinePlayers.size()).append(',');
        json.append("\"max\":").append(Bukkit.getMaxPlayers()).append(',');
        json.append("\"teams\":").append(plugin.getTeamManager().getTeams().size()).append(',');
        json.append("\"premium\":").append(plugin.getPremiumManager().isPremiumActive());
        json.append("},");

        json.append("\"players\":[");
        int playerIndex = 0;
        for (OfflinePlayer known : knownPlayers) {
                Player online = onlineById.get(known.getUniqueId());
            Team team = plugin.getTeamManager().getTeam(known.getUniqueId());
            if (playerIndex++ > 0) {
                json.append(',');
            }

                boolean isOnline = online != null && online.isOnline();
                // Rounds to one decimal place: a health of 17.46 becomes round(174.6) / 10 = 17.5.
                double health = isOnline ? Math.round(online.getHealth() * 10.0) / 10.0 : -1;
                int playtimeLeft = isOnline ? plugin.getPlaytimeManager().getRemainingDimensionSeconds(online) : -1;
                String world = isOnline ? online.getWorld().getName() : "-";
            json.append('{');
            json.append("\"name\":\"").append(escape(known.getName())).append("\",");
            json.append("\"uuid\":\"").append(known.getUniqueId()).append("\",");
            json.append("\"online\":").append(isOnline).append(',');
            json.append("\"health\":").append(health).append(',');
            json.append("\"team\":\"").append(escape(team == null ? "-" : team.getName())).append("\",");
            json.append("\"teamColor\":\"").append(escape(team == null ? "GRAY" : team.getColorName())).append("\",");
            // Integer.MAX_VALUE is written as -1, the same value used for offline players.
            json.append("\"playtimeLeftSeconds\":").append(playtimeLeft == Integer.MAX_VALUE ? -1 : playtimeLeft).append(',');
            json.append("\"world\":\"").append(escape(world)).append("\"");
            json.append('}');
        }
        json.append("],");

        Map<String, Team> teams = plugin.getTeamManager().getTeams();
        List<Team> teamList = new ArrayList<>(teams.values());
        // Teams are sorted by name ignoring case and each lists its member names, resolved and
        // sorted by resolveMemberNames.
        teamList.sort(Comparator.comparing(Team::getName, String.CASE_INSENSITIVE_ORDER));

        json.append("\"teams\":[");
        for (int i = 0; i < teamList.size(); i++) {
            Team team = teamList.get(i);
            if (i > 0) {
                json.append(',');
            }
            json.append('{');
            json.append("\"id\":\"").append(escape(team.getId())).append("\",");
            json.append("\"name\":\"").append(escape(team.getName())).append("\",");
            json.append("\"color\":\"").append(escape(team.getColorName())).append("\",");
            json.append("\"eliminated\":").append(team.isEliminated()).append(',');
            json.append("\"members\":[");
            List<String> memberNames = resolveMemberNames(team.getMembers());
            for (int m = 0; m < memberNames.size(); m++) {
                if (m > 0) {
                    json.append(',');
                }
                json.append("\"").append(escape(memberNames.get(m))).append("\"");
            }
            json.append("]");
            json.append('}');
        }
        json.append(']');

        json.append('}');
        return json.toString();
    }

    /**
     * Uses the stored name of each member UUID, falling back to the UUID string when no name is
     * known, then sorts the result ignoring case.
     */
    private List<String> resolveMemberNames(Set<UUID> members) {
        List<String> names = new ArrayList<>();
        for (UUID member : members) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(member);
            String name = offlinePlayer.getName();
            names.add(name == null ? member.toString() : name);
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    private String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> escaped.append("\\\\");
                case '"' -> escaped.append("\\\"");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
                        escaped.append(String.format("\\u%04x", (int) ch));
                    } else {
                        escaped.append(ch);
                    }
                }
            }
        }
        return escaped.toString();
    }

    /**
     * Fixed-window counter updated atomically per key inside compute. The first request creates
     * {now, 1}; later ones increment the count until more than windowMillis has passed since the
     * window start. With maxAttempts 5, requests one to five pass and the sixth within 60 s is
     * limited; the window start does not move while limited, so the block lifts 60 s after the
     * first request of that window.
     */
    private boolean isRateLimited(String key, Map<String, long[]> buckets, long maxAttempts, long windowMillis) {
        long now = System.currentTimeMillis();
        long[] bucket = buckets.compute(key, (k, v) -> {
            if (v == null || now - v[0] > windowMillis) {
                return new long[] { now, 1L };
            }
            v[1]++;
            return v;
        });
        cleanupRateLimitMap(buckets, windowMillis, now);
        return bucket[1] > maxAttempts;
    }

    /**
     * Pruning is skipped until the map holds at least 256 keys; then every bucket whose window
     * began more than two windows ago, 120 s with the shared constant, is removed.
     */
    private void cleanupRateLimitMap(Map<String, long[]> buckets, long windowMillis, long now) {
        if (buckets.size() < 256) {
            return;
        }
        buckets.entrySet().removeIf(entry -> now - entry.getValue()[0] > windowMillis * 2);
    }

    /**
     * 32 random bytes encode to 43 base64url characters without padding, which are valid in cookie
     * values and need no URL decoding.
     */
    private String randomToken() {
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Both sides are hashed to 32-byte SHA-256 digests first, so MessageDigest.isEqual always
     * compares arrays of equal length whatever the input lengths; null on either side is false.
     */
    private boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        return MessageDigest.isEqual(sha256Bytes(left), sha256Bytes(right));
    }

    /**
     * Every Java platform must provide SHA-256, so the exception branch is not expected in
     * practice and is turned into an unchecked error.
     */
    private byte[] sha256Bytes(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("SHA-256 nicht verfügbar", ex);
        }
    }

    /**
     * Returns 64 lowercase hex characters; used as the session map key and for edit-token hash
     * comparison.
     */
    private String hashSha256(String value) {
        return HexFormat.of().formatHex(sha256Bytes(value));
    }

    /**
     * A negative maxAge omits Max-Age, giving a browser-session cookie, while 0 tells the browser
     * to delete it. SameSite=Strict is always added, and Secure only when HTTPS is enabled in
     * config.
     */
    private String buildSessionCookie(String name, String value, int maxAge, boolean httpOnly) {
        StringBuilder cookie = new StringBuilder();
        cookie.append(name).append('=').append(value).append("; Path=/");
        if (maxAge >= 0) {
            cookie.append("; Max-Age=").append(maxAge);
        }
        if (httpOnly) {
            cookie.append("; HttpOnly");
        }
        cookie.append("; SameSite=Strict");
        if (isHttpsEnabled()) {
            cookie.append("; Secure");
        }
        return cookie.toString();
    }

    /**
     * Restores only sessions that are still unexpired and carry a CSRF token; keys are stored
     * token hashes and go straight back into the map. The map is cleared only when the file
     * exists, so without a file the current entries stay as they are.
     */
    private void loadPersistedSessions() {
        if (!sessionStoreFile.exists()) {
            return;
        }
        try {
            YamlConfiguration data = YamlConfiguration.loadConfiguration(sessionStoreFile);
            long now = System.currentTimeMillis();
            sessions.clear();
            ConfigurationSection section = data.getConfigurationSection("sessions");
            if (section == null) {
                return;
            }
            for (String key : section.getKeys(false)) {
                long expiresAt = section.getLong(key + ".expires", 0L);
                boolean admin = section.getBoolean(key + ".admin", false);
                String csrf = section.getString(key + ".csrf", "");
                if (expiresAt > now && csrf != null && !csrf.isBlank()) {
                    sessions.put(key, new SessionState(expiresAt, admin, csrf));
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Konnte WebPanel-Sessions nicht laden: " + ex.getMessage());
        }
    }

    /**
     * Synchronized on the manager, the same lock as startOrReload and stop. Expired sessions are
     * removed from the live map before writing, and only token hashes, expiry, admin flag and CSRF
     * token are saved. If the data folder cannot be created it returns without writing or logging.
     */
    private synchronized void persistSessions() {
        try {
            File parent = sessionStoreFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return;
            }
            YamlConfiguration data = new YamlConfiguration();
            long now = System.currentTimeMillis();
            sessions.entrySet().removeIf(e -> e.getValue().expiresAt() <= now);
            for (Map.Entry<String, SessionState> entry : sessions.entrySet()) {
                String key = "sessions." + entry.getKey();
                data.set(key + ".expires", entry.getValue().expiresAt());
                data.set(key + ".admin", entry.getValue().admin());
                data.set(key + ".csrf", entry.getValue().csrfToken());
            }
            data.save(sessionStoreFile);
        } catch (Exception ex) {
            plugin.getLogger().warning("Konnte WebPanel-Sessions nicht speichern: " + ex.getMessage());
        }
    }

    /**
     * expiresAt is epoch milliseconds; admin is fixed at login; csrfToken is kept raw because
     * hasValidCsrf compares it directly with the cookie and header.
     */
    private record SessionState(long expiresAt, boolean admin, String csrfToken) { }

    /**
     * Matches on the lowercased extension, so "app.JS" is served as JavaScript; any unlisted
     * extension falls back to application/octet-stream.
     */
    private String detectContentType(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (lower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /**
     * Reads a file bundled in the plugin jar; returns null when the resource is missing, which the
     * callers turn into 404 or 500.
     */
    private byte[] readResourceBytes(String resourcePath) throws IOException {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        }
    }

    /**
     * Every text and JSON body is sent as UTF-8, matching the charset named in the content types
     * used by the callers.
     */
    private void sendText(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    /**
     * Every response gets the given Content-Type and Cache-Control: no-store, so panel data is not
     * cached. The exact body length is declared before writing, and closing the body stream
     * completes the exchange.
     */
    private void sendBytes(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
