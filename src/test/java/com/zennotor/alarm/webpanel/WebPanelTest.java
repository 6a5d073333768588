/*
 * Tests the web panel and the application system over real HTTP. startPanel enables premium and
 * puts the panel on a free port. Requests then go through a cookie-keeping HttpClient while the
 * server is ticked until each answer arrives. login keeps the session cookie and stores the CSRF
 * token from its JSON answer, and post sends that token with a same-origin header, so login must
 * come before any write. Results are checked through status codes and bodies, files in the data
 * folder, config values and player messages.
 */
package com.zennotor.alarm.webpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.model.ApplicationStatus;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class WebPanelTest extends AlarmTestBase {

    /**
     * The cookie manager keeps the session cookie set by login, so later requests are
     * authenticated without sending it by hand.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private String base;
    /**
     * Empty until login. A test overwrites it to check that a wrong token is refused.
     */
    private String csrf = "";

    /** Premium, then the panel switched on in config.yml on a free port and the plug-in reloaded. */
    private void startPanel(String password) throws Exception {
        premium();
        // Port 0 lets the system pick a free port. The socket is closed when the block ends, so
        // the panel can bind that port after the reload.
        try (ServerSocket socket = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + socket.getLocalPort();
            config("webpanel.port", socket.getLocalPort());
        }
        config("webpanel.enabled", true);
        config("webpanel.password", password);
        plugin.reloadPlugin();
    }

    /** The panel answers on the main thread (callSyncMethod), so the server ticks while a request waits. */
    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        // A blocking send would stop the ticks the server needs to build the answer. tickUntil
        // instead keeps ticking until the future completes.
        tickUntil(future::isDone);
        return future.get();
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)));
    }

    /** A POST as the panel page sends it: same origin, form-encoded, CSRF header. */
    private HttpResponse<String> post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Origin", base).header("X-CSRF-Token", csrf)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private void login(String password) throws Exception {
        HttpResponse<String> response = post("/api/auth/login", "password=" + password);
        // The token is pulled from the login JSON with a regex. If there is no match, the assert
        // message shows the whole body.
        Matcher matcher = Pattern.compile("\"csrf\":\"([^\"]+)\"").matcher(response.body());
        assertTrue(matcher.find(), response.body());
        csrf = matcher.group(1);
    }

    private String applicationId(String playerName) {
        // Returns the full id of the player's newest application. Some tests pass only its first 8
        // characters as a short id.
        return plugin.getApplicationManager().getLatestByName(playerName).getId();
    }

    // 43: both pages served; login, state and announcement through the API (premium)
    @Test
    void webPanelLoginStateAnnouncement() throws Exception {
        run("join Alice op", "as Alice alarm team create Wolves");
        startPanel("geheim");
        assertTrue(get("/").body().contains("<title>MinecraftAlarm WebPanel</title>"));
        assertTrue(get("/apply").body().contains("/api/apply/submit"));
        // Without a session the state endpoint answers 401, and a wrong password also gets 401.
        assertEquals(401, get("/api/state").statusCode());
        assertEquals(401, post("/api/auth/login", "password=falsch").statusCode());
        login("geheim");
        String state = get("/api/state").body();
        assertTrue(state.contains("\"premium\":true"), state);
        assertTrue(state.contains("\"name\":\"Wolves\",\"color\":"), state);
        assertTrue(state.contains("\"members\":[\"Alice\"]"), state);
        // The form's title and subtitle reach Alice as a title.
        assertEquals("{\"ok\":true}", post("/api/announcement", "title=Hallo&subtitle=Welt").body());
        assertTrue(received("Alice").contains("[title] Hallo | Welt"));
    }

    // 43: without premium the panel stays off
    @Test
    void webPanelNeedsPremium() {
        config("webpanel.enabled", true);
        plugin.reloadPlugin();
        assertTrue(logged("webpanel.enabled ist ein Premiumfeature."));
        // An active port of -1 shows that no panel server is listening.
        assertEquals(-1, plugin.getWebPanelManager().getActivePort());
    }

    // 43: writes need the CSRF header; messages, config and team actions are written; the session
    // survives a reload; logout ends it
    @Test
    void webPanelWrites() throws Exception {
        startPanel("geheim");
        login("geheim");
        String token = csrf;
        csrf = "falsch";
        // A wrong X-CSRF-Token gets 403 even with a valid session. The real token is then put back
        // for the writes that follow.
        assertEquals(403, post("/api/announcement", "title=x").statusCode());
        csrf = token;

        // Form encoding turns %26 into &, %25 into % and + into a space, so the stored value is
        // &eHi %player%.
        assertEquals("{\"ok\":true}", post("/api/messages", "key=server.join&value=%26eHi+%25player%25").body());
        File messages = new File(plugin.getDataFolder(), "messages.yml");
        assertEquals("&eHi %player%", YamlConfiguration.loadConfiguration(messages).getString("server.join"));
        assertTrue(get("/api/messages").body().contains("\"server.join\":\"&eHi %player%\""));

        // The lowercase enchantment entry is stored upper-case. An unknown craft item is echoed
        // back under invalid.
        assertEquals("{\"ok\":true}", post("/api/config", "blocker.noopgap=false&blocker.anchorcooldown=7"
                + "&restrictions.banned-enchantments=sharpness:5&restrictions.banned-craft-items=tnt").body());
        assertEquals(7, plugin.getConfig().getInt("blocker.anchorcooldown"));
        assertEquals(List.of("SHARPNESS:5"), plugin.getConfig().getStringList("restrictions.banned-enchantments"));
        assertTrue(get("/api/config").body().contains("\"noopgap\":false"));
        assertTrue(post("/api/config", "restrictions.banned-craft-items=nope").body().contains("\"invalid\":\"nope\""));

        // The team created as Eagles is addressed by the id eagles, and Bob is looked up as an
        // offline player. An unknown action gets 400.
        assertTrue(post("/api/team", "action=create-empty-team&teamName=Eagles").body().startsWith("{\"ok\":true"));
        assertTrue(post("/api/team", "action=assign-member&player=Bob&targetTeam=eagles").body().startsWith("{\"ok\":true"));
        assertTrue(plugin.getTeamManager().getTeamById("eagles").getMembers().contains(Bukkit.getOfflinePlayer("Bob").getUniqueId()));
        assertEquals(400, post("/api/team", "action=explode").statusCode());

        // The session cookie still works after a full plug-in reload; only logout ends it.
        plugin.reloadPlugin();
        assertEquals(200, get("/api/state").statusCode());
        assertEquals("{\"ok\":true}", post("/api/auth/logout", "").body());
        assertEquals(401, get("/api/state").statusCode());
    }

    // 43: with an edit token set, only a login that gives it gets admin rights
    @Test
    void webPanelAdminToken() throws Exception {
        // With an edit token set, a login that gives only the password is not admin, and the state
        // endpoint refuses it.
        config("webpanel.edit-token", "schluessel");
        startPanel("geheim");
        login("geheim");
        assertTrue(get("/api/auth/status").body().contains("\"admin\":false"));
        assertEquals(401, get("/api/state").statusCode());
        // Appending adminToken to the password value adds a second field to the same form body.
        login("geheim&adminToken=schluessel");
        assertEquals(200, get("/api/state").statusCode());
    }

    // 44: apply page endpoints (teams, submit, status) and /alarm applications accept (premium)
    @Test
    void applicationSubmitAndAccept() throws Exception {
        run("join Alice op", "as Alice alarm team create Wolves", "as Alice alarm applications");
        // Without premium the command is refused. startPanel then enables premium, with an empty
        // panel password.
        assertTrue(received("Alice").contains("Diese Funktion benötigt Premium."));
        startPanel("");
        config("applications.enabled", true);
        assertTrue(get("/api/apply/teams").body().contains("{\"id\":\"wolves\",\"name\":\"Wolves\""));
        assertEquals("{\"ok\":true}", post("/api/apply/submit", "username=Bob&teamId=wolves").body());
        // The status lookup finds Bob's application from the lowercase name bob.
        assertTrue(get("/api/apply/status?username=bob").body().contains("\"status\":\"PENDING\""));
        // The accept command takes the first 8 characters of the id, and the application list
        // shows the same short id.
        String shortId = applicationId("Bob").substring(0, 8);
        run("as Alice alarm applications", "as Alice alarm applications accept " + shortId);
        assertTrue(received("Alice").contains("[" + shortId + "] §fBob §7-> Team §fwolves"));
        assertTrue(received("Alice").contains("Bob §awurde Team §fWolves §azugeteilt."));
        assertTrue(get("/api/apply/status?username=Bob").body().contains("\"status\":\"ACCEPTED\""));
        assertTrue(plugin.getTeamManager().isMember(Bukkit.getOfflinePlayer("Bob").getUniqueId()));
    }

    // 44: the submission time is read back from applications.yml; an application whose team was
    // deleted stays pending on accept
    @Test
    void applicationKeptAcrossLoadAndDeletedTeam() throws Exception {
        run("join Alice op", "alarm adminteam Dan Wolves");
        startPanel("");
        config("applications.enabled", true);
        post("/api/apply/submit", "username=Bob&teamId=wolves");
        long submittedAt = plugin.getApplicationManager().getLatestByName("Bob").getSubmittedAt();
        // After sleeping 5 ms, a time stamped anew during load would differ. An equal value
        // therefore shows that it was read back from applications.yml.
        Thread.sleep(5);
        plugin.getApplicationManager().load();
        assertEquals(submittedAt, plugin.getApplicationManager().getLatestByName("Bob").getSubmittedAt());
        // With the target team deleted, the accept fails and the application remains pending.
        run("alarm adminteam delete wolves", "as Alice alarm applications accept " + applicationId("Bob"));
        assertTrue(received("Alice").contains("Ziel-Team nicht gefunden."));
        assertEquals(ApplicationStatus.PENDING, plugin.getApplicationManager().getLatestByName("Bob").getStatus());
    }

    // 44: submit checks name, team, one pending application per player and three tries a minute
    @Test
    void applicationSubmitRules() throws Exception {
        run("alarm adminteam Alice Wolves");
        startPanel("");
        // Every submit counts as a try, refused ones included. nope, Bob and BOB make three, so
        // Carl's fourth within the minute gets 429. BOB matches Bob's pending application
        // regardless of case.
        assertEquals("{\"ok\":false,\"error\":\"team_not_found\"}", post("/api/apply/submit", "username=Bob&teamId=nope").body());
        assertEquals("{\"ok\":true}", post("/api/apply/submit", "username=Bob&teamId=wolves").body());
        assertEquals("{\"ok\":false,\"error\":\"already_pending\"}", post("/api/apply/submit", "username=BOB&teamId=wolves").body());
        assertEquals(429, post("/api/apply/submit", "username=Carl&teamId=wolves").statusCode());
    }

    // 44: review by panel and command: reject, a second review refused, reassign, missing and unknown ids
    @Test
    void applicationReview() throws Exception {
        run("join Alice op", "alarm adminteam Dan Wolves", "alarm adminteam Eve Eagles");
        startPanel("");
        config("applications.enabled", true);
        post("/api/apply/submit", "username=Bob&teamId=wolves");
        post("/api/apply/submit", "username=Carl&teamId=wolves");
        // Rejecting Bob's application through the panel makes the later accept command find it
        // already reviewed.
        assertTrue(post("/api/applications", "action=reject&id=" + applicationId("Bob")).body().contains("wurde abgelehnt"));
        // reassign takes Carl's short id and a new team id. accept with no id and with the unknown
        // id zzz each get their own error.
        run("as Alice alarm applications accept " + applicationId("Bob"),
                "as Alice alarm applications reassign " + applicationId("Carl").substring(0, 8) + " eagles",
                "as Alice alarm applications accept", "as Alice alarm applications accept zzz");
        String alice = received("Alice");
        assertTrue(alice.contains("Diese Bewerbung wurde bereits bearbeitet."));
        assertTrue(alice.contains("Carl §awurde Team §fEagles §azugeteilt."));
        assertTrue(alice.contains("Bewerbungs-ID fehlt."));
        assertTrue(alice.contains("Keine Bewerbung mit dieser ID gefunden."));
        // The panel list shows the team Bob applied for, his REJECTED status, and the final team
        // Carl was reassigned to.
        String apps = get("/api/applications").body();
        assertTrue(apps.contains("\"playerName\":\"Bob\",\"targetTeamId\":\"wolves\",\"status\":\"REJECTED\""), apps);
        assertTrue(apps.contains("\"finalTeamId\":\"eagles\",\"finalTeamName\":\"Eagles\""), apps);
    }
}
