/*
 * Exercises team management through chat commands, the team modify menu and console admin commands
 * on the test server. Results are checked both through the messages players receive or the log
 * shows and by reading the team manager directly. The helpers look a team up by a player's UUID or
 * by the id wolves, which the tests get by creating Wolves. A player without a team yields null.
 * Tests that need premium features set the config and reload before running commands.
 */
package com.zennotor.alarm.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.model.Team;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class TeamTest extends AlarmTestBase {

    private Team teamOf(String name) {
        return plugin.getTeamManager().getTeam(player(name).getUniqueId());
    }

    private Team wolves() {
        return plugin.getTeamManager().getTeamById("wolves");
    }

    private String viewTitle(String name) {
        return player(name).getOpenInventory().getTitle();
    }

    /**
     * True when the viewer's client is shown the glowing effect on the target.
     */
    private boolean glows(String viewer, String target) {
        return player(viewer).getDrawnEffects(player(target)).contains(PotionEffectType.GLOWING);
    }

    // Job 12
    @Test
    void teamCreateInviteJoinInfo() throws Exception {
        run("join Alice", "join Bob", "as Alice alarm team create Wolves", "as Alice alarm team invite Bob",
                "as Bob alarm team join", "as Bob alarm team info");
        assertTrue(received("Bob").contains("You were invited to team Wolves."));
        assertTrue(received("Bob").contains("Members: §fAlice, Bob"));
        assertTrue(received("Bob").contains("Captain: §fAlice"));
        // Reads teams.yml from disk to show that the team id and Bob's UUID were persisted, not
        // only held in memory.
        String stored = Files.readString(new File(plugin.getDataFolder(), "teams.yml").toPath());
        assertTrue(stored.contains("wolves") && stored.contains(player("Bob").getUniqueId().toString()));
    }

    // Job 12: join request with cooldown, accepted only by the owner
    @Test
    void requestAndAllow() {
        // Zed is not online, so the first request fails on the owner-online rule. The second
        // request reaches Alice. The third, sent straight after through the team subcommand, hits
        // the request cooldown.
        run("join Alice", "join Bob", "join Carol", "as Alice alarm team create Wolves", "as Bob alarm request Zed",
                "as Bob alarm request Alice", "as Bob alarm team request Alice");
        assertTrue(received("Bob").contains("Der Team-Owner muss online sein."));
        assertTrue(received("Alice").contains("Bob moechte deinem Team beitreten."));
        assertTrue(received("Bob").contains("Bitte warte noch"));
        // Carol has no team to accept into, and Alice has no request from Carol. Only Alice's
        // allow for Bob's open request adds Bob.
        run("as Carol alarm team allow Bob", "as Alice alarm team allow Carol", "as Alice alarm team allow Bob");
        assertTrue(received("Carol").contains("Du bist in keinem Team."));
        assertTrue(received("Alice").contains("Keine offene Anfrage von diesem Spieler gefunden."));
        assertEquals(wolves(), teamOf("Bob"));
        assertTrue(received("Bob").contains("Deine Team-Anfrage wurde akzeptiert."));
    }

    // Job 12: only the captain may change colour, name, owner and members
    @Test
    void captainOnlyCommands() {
        // Outside a round Bob can join by team id without an invite. That makes him a plain
        // member, so every captain command he tries is refused.
        run("join Alice", "join Bob", "as Alice alarm team create Wolves", "as Bob alarm team join wolves",
                "as Bob alarm team color BLUE", "as Bob alarm team rename Foxes", "as Bob alarm team transfer Alice",
                "as Bob alarm kick Alice");
        assertTrue(received("Bob").contains("Nur der Team-Captain kann die Farbe ändern."));
        assertTrue(received("Bob").contains("Nur der Team-Captain kann das Team umbenennen."));
        assertTrue(received("Bob").contains("Nur der aktuelle Team-Captain kann die Ownership uebertragen."));
        assertTrue(received("Bob").contains("Nur der Team-Owner kann Spieler kicken."));
        // BOLD is a format code, not a colour, and the 25-letter name exceeds the 24-character
        // limit. dark_aqua is stored upper-case, and a name containing a space is accepted.
        run("as Alice alarm team color BOLD", "as Alice alarm team color dark_aqua", "as Alice alarm team rename Grey Wolves",
                "as Alice alarm team rename ABCDEFGHIJKLMNOPQRSTUVWXY");
        assertTrue(received("Alice").contains("kein Formatcode"));
        assertTrue(received("Alice").contains("maximal 24 Zeichen"));
        assertEquals("DARK_AQUA", wolves().getColorName());
        assertEquals("Grey Wolves", wolves().getName());
        // After the transfer Bob is captain and can kick Alice, who is then teamless and told so.
        run("as Alice alarm team transfer Bob", "as Bob alarm kick Alice");
        assertEquals(player("Bob").getUniqueId(), wolves().getCaptain());
        assertNull(teamOf("Alice"));
        assertTrue(received("Alice").contains("Du wurdest aus Team §fGrey Wolves §centfernt."));
    }

    // Job 12: leaving passes the captaincy and removes an empty team; a running round locks the teams
    @Test
    void leaveAndRoundLock() {
        run("join Admin op", "join Alice", "join Bob", "join Carol", "as Alice alarm team create Wolves",
                "as Bob alarm team join wolves", "as Alice alarm team leave");
        assertEquals(player("Bob").getUniqueId(), wolves().getCaptain());
        // Bob was the last member, so his leaving removes the team and the id lookup returns null.
        run("as Bob alarm team leave");
        assertNull(wolves());
        // Once alarm start runs, leaving, kicking, joining without an invite and requests are all
        // refused. The team therefore keeps its three members.
        run("as Alice alarm team create Wolves", "as Bob alarm team join wolves", "as Carol alarm team join wolves",
                "alarm start", "as Bob alarm team leave", "as Alice alarm kick Bob", "as Admin alarm team join wolves",
                "as Admin alarm request Alice");
        assertTrue(received("Bob").contains("kannst du dein Team nicht verlassen"));
        assertTrue(received("Alice").contains("/alarm kick ist nur möglich, wenn Alarm gestoppt ist."));
        assertTrue(received("Admin").contains("ist ein Invite zum Joinen nötig"));
        assertTrue(received("Admin").contains("Team-Requests sind nur vor Alarm-Start erlaubt."));
        assertEquals(3, wolves().size());
    }

    // Job 13
    @Test
    void teamModifyGuiAcceptsAndKicks() {
        // Slot 20 of the modify menu opens the request list. Slot 10 there holds Bob's request,
        // and clicking it accepts him.
        run("join Alice", "join Bob", "as Alice alarm team create Wolves", "as Bob alarm request Alice",
                "as Alice alarm team modify", "click Alice 20");
        assertEquals("§8Team Requests", viewTitle("Alice"));
        run("click Alice 10");
        assertEquals(wolves(), teamOf("Bob"));
        // Slot 49 leaves the request list and slot 24 opens the kick view. There Bob appears as a
        // player head in slot 10, and clicking it removes him.
        run("click Alice 49", "click Alice 24");
        assertEquals("§8Team Kick", viewTitle("Alice"));
        assertEquals(Material.PLAYER_HEAD, player("Alice").getOpenInventory().getTopInventory().getItem(10).getType());
        run("click Alice 10");
        assertNull(teamOf("Bob"));
        assertTrue(received("Bob").contains("Du wurdest aus Team §fWolves §centfernt."));
    }

    // Job 13: a member gets no management, and nothing can be taken out of the menu
    @Test
    void teamModifyGuiForMember() {
        run("join Alice", "join Bob", "as Alice alarm team create Wolves", "as Bob alarm team join wolves",
                "as Bob alarm team modify");
        Player bob = player("Bob");
        // For a plain member the management slot shows a barrier. Clicks on 20 and 13 keep the
        // same view, the name tag stays in slot 13 and the cursor stays empty.
        assertEquals(Material.BARRIER, bob.getOpenInventory().getTopInventory().getItem(22).getType());
        run("click Bob 20", "click Bob 13");
        assertEquals("§8Team Modify", viewTitle("Bob"));
        assertEquals(Material.NAME_TAG, bob.getOpenInventory().getTopInventory().getItem(13).getType());
        assertTrue(bob.getItemOnCursor() == null || bob.getItemOnCursor().getType() == Material.AIR);
    }

    // Job 14
    @Test
    void adminTeamCommands() {
        // Commands without an as prefix run from the console, so their answers are checked in the
        // log. Handing ownership to Alice fails because she is not in Wolves. Carol, just added as
        // a member, can take it.
        run("join Alice op", "join Bob", "join Carol", "alarm adminteam Bob Wolves", "alarm teammember Carol nope",
                "alarm teammember Carol wolves", "alarm adminteam ownership wolves Alice",
                "alarm adminteam ownership wolves Carol");
        assertEquals(wolves(), teamOf("Carol"));
        assertTrue(logged("Ziel-Team nicht gefunden."));
        assertTrue(logged("Neuer Owner muss Mitglied des Teams sein."));
        assertEquals(player("Carol").getUniqueId(), wolves().getCaptain());
        run("alarm adminteam delete wolves");
        assertNull(teamOf("Bob"));
        assertTrue(received("Bob").contains("wurde von einem Admin geloescht."));
        // Bob lacks the rights for random teams and for adminteam. Alice's random assignment
        // leaves all three players in one team, as the final assert checks.
        run("as Bob alarm team random", "as Bob alarm adminteam Bob Foxes", "as Alice alarm team random");
        assertTrue(received("Bob").contains("Dafür hast du keine Berechtigung."));
        assertTrue(received("Bob").contains("No permission."));
        assertTrue(teamOf("Alice") != null && teamOf("Bob") == teamOf("Carol") && teamOf("Alice") == teamOf("Bob"));
    }

    // Job 14 (premium): createteam and teamlives; without premium both answer that they need it
    @Test
    void createTeamAndTeamLives() throws Exception {
        // Without premium both commands only log that they need it.
        run("join Bob", "alarm createteam Foxes", "alarm teamlives list");
        assertTrue(logged("Diese Funktion benötigt Premium."));
        assertTrue(logged("Team-Leben ist deaktiviert oder benötigt Premium."));
        premium();
        config("join-restriction.enabled", true);
        config("death.team-lives.enabled", true);
        plugin.reloadPlugin();
        // The lowercase second create is refused because a team with that id already exists.
        // adminteam then puts Bob into the empty team as its captain.
        run("alarm createteam Foxes", "alarm createteam foxes", "alarm adminteam Bob foxes");
        assertTrue(logged("existiert bereits"));
        Team foxes = plugin.getTeamManager().getTeamById("foxes");
        assertEquals(player("Bob").getUniqueId(), foxes.getCaptain());
        run("alarm teamlives set foxes 2");
        assertEquals(2, foxes.getLivesRemaining());
        // Taking 5 from 2 lives stops at 0. Adding -1 is refused and leaves 0, and an unknown team
        // id is reported.
        run("alarm teamlives take foxes 5", "alarm teamlives add foxes -1", "alarm teamlives get nope");
        assertEquals(0, foxes.getLivesRemaining());
        assertTrue(logged("Nur positive Zahlen erlaubt."));
        assertTrue(logged("Team nicht gefunden."));
    }

    // Job 15
    @Test
    void teammatesGlowAndTeamTag() {
        run("join Alice", "join Bob", "join Carol", "as Alice alarm team create Wolves", "as Alice alarm team color BLUE",
                "as Bob alarm team join wolves");
        // Twenty ticks let the glow and tab-list updates run. BLUE gives the §9 prefix seen on the
        // tab name and the chat line.
        host.tick(20);
        assertTrue(glows("Alice", "Bob") && glows("Bob", "Alice"));
        assertFalse(glows("Carol", "Bob") || glows("Alice", "Carol"));
        assertEquals("§9[Wolves] §rBob", player("Bob").getPlayerListName());
        run("chat Bob hi", "as Bob alarm team leave");
        assertTrue(received("Carol").contains("§9[Wolves] §r§7(Bob) §fhi"));
        // After Bob leaves, another 20 ticks clear his glow and reset his tab name to the plain
        // player name.
        host.tick(20);
        assertFalse(glows("Alice", "Bob"));
        assertEquals("Bob", player("Bob").getPlayerListName());
    }
}
