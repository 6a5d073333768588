package com.zennotor.alarm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

class ServerStateTest extends AlarmTestBase {

    /** Three offline players assigned to team Wolves, then logged in. */
    private void teamOfThree() {
        for (String name : new String[] {"Bob", "Carl", "Dan"}) {
            run("alarm adminteam " + name + " Wolves", "join " + name);
        }
    }

    // 34: while a round runs, only ops and team members get in
    @Test
    void loginGatesDuringRound() {
        teamOfThree();
        run("alarm start", "join Dave", "join Eve op");
        assertNull(player("Dave"));
        assertTrue(printed("Dave lost connection: [Alarm] Du kannst während aktivem Alarm nur mit Team beitreten."));
        assertNotNull(player("Eve"));
        run("quit Carl", "join Carl");
        assertNotNull(player("Carl"));
    }

    // 34: free mode refuses the 11th active team member
    @Test
    void freeLimitRefusesEleventhMember() {
        for (int i = 1; i <= 11; i++) {
            run("alarm adminteam P" + i + " T" + (i - 1) / 3);
        }
        for (int i = 1; i <= 11; i++) {
            run("join P" + i);
        }
        assertNotNull(player("P10"));
        assertNull(player("P11"));
        assertTrue(printed("P11 lost connection: [Alarm] Free-Version erlaubt maximal 10 aktive Alarm-Spieler."));
    }

    // 34: /alarm openserver|lockserver (premium): locked, then team only, then locked again
    @Test
    void joinRestrictionOpenAndLock() throws Exception {
        run("join Alice op", "as Alice alarm openserver");
        assertTrue(received("Alice").contains("Diese Funktion benötigt Premium."));
        premium();
        config("join-restriction.enabled", true);
        plugin.reloadPlugin();
        run("join Bob");
        assertTrue(printed("Bob lost connection: [Alarm] Der Server ist aktuell gesperrt."));
        run("as Alice alarm openserver", "join Bob");
        assertTrue(received("Alice").contains("Server erfolgreich geöffnet."));
        assertTrue(printed("Bob lost connection: [Alarm] Du bist noch keinem Team zugeteilt."));
        run("alarm adminteam Bob Wolves", "join Bob", "as Alice alarm lockserver", "join Carl");
        assertNotNull(player("Bob"));
        assertNull(player("Carl"));
    }

    // 34: during the start countdown (premium start cages) non-ops are refused
    @Test
    void loginRefusedDuringStartCountdown() throws Exception {
        premium();
        config("alarm.start-cages.enabled", true);
        plugin.reloadPlugin();
        teamOfThree();
        run("alarm start", "join Dave", "join Eve op");
        assertTrue(printed("Dave lost connection: [Alarm] Alarm startet gerade."));
        assertNotNull(player("Eve"));
    }

    // 35: join, quit and death messages come from messages.yml
    @Test
    void joinQuitDeathMessagesFromMessagesYml() throws Exception {
        File messages = new File(plugin.getDataFolder(), "messages.yml");
        Files.writeString(messages.toPath(), Files.readString(messages.toPath())
                .replaceFirst("join: .*", "join: '&eWillkommen, %player%!'"));
        run("join Alice", "join Bob", "kill Bob Alice", "kill Alice", "quit Bob");
        String alice = received("Alice");
        assertTrue(alice.contains("§eWillkommen, Bob!"));
        assertTrue(alice.contains("Bob wurde von Alice getötet."));
        assertTrue(alice.contains("Alice ist gestorben."));
        assertTrue(alice.contains("Bob hat den Server verlassen."));
    }

    // 35: join-mode NONE drops the join line, quit-mode VANILLA keeps the server's own (premium settings)
    @Test
    void messageModesNoneAndVanilla() throws Exception {
        premium();
        config("server-messages.join-mode", "NONE");
        config("server-messages.quit-mode", "VANILLA");
        run("join Alice", "join Bob", "quit Bob");
        assertFalse(received("Alice").contains("Bob hat den Server betreten"));
        assertTrue(received("Alice").contains("Bob left the game"));
    }

    // 35: a player who ends up a spectator is taken off everyone's tab list
    @Test
    void spectatorHiddenFromTabList() {
        teamOfThree();
        run("alarm start", "kill Carl Bob", "respawn Carl", "tick 3");
        assertEquals(GameMode.SPECTATOR, player("Carl").getGameMode());
        assertFalse(player("Bob").isListed(player("Carl")));
        assertTrue(player("Bob").isListed(player("Dan")));
    }

    // 36: /license, /version and the link commands answer without a server command
    @Test
    void pluginHubShortcuts() {
        run("join Alice", "as Alice license", "as Alice version", "as Alice discord", "as Alice YT x");
        String alice = received("Alice");
        assertTrue(alice.contains("Premium nicht aktiv. Grund: §fPremium nicht aktiviert"));
        assertTrue(alice.contains("MinecraftAlarm Version: §f1.0.0"));
        assertTrue(alice.contains("https://community.example/discord.html"));
        assertTrue(alice.contains("https://www.youtube.com/@ExampleChannel"));
    }

    // 36: a switched-off shortcut (premium) goes on to the server; its alias keeps its own switch.
    // Every switch in config.yml is honoured by the listener and needs premium (issue 13).
    @Test
    void pluginHubShortcutSwitchedOff() throws Exception {
        run("join Bob");
        for (String command : plugin.getConfig().getConfigurationSection("pluginhub.commands").getKeys(false)) {
            config("pluginhub.commands." + command, false);
            assertTrue(plugin.getPremiumManager().hasPremiumFeaturesEnabled(), command);
            player("Bob").getReceived().clear();
            run("as Bob " + command);
            assertTrue(received("Bob").contains("Unknown command"), command);
            config("pluginhub.commands." + command, true);
        }
        premium();
        config("pluginhub.commands.discord", false);
        plugin.reloadPlugin();
        run("join Alice", "as Alice discord", "as Alice dc");
        String alice = received("Alice");
        assertTrue(alice.contains("Unknown command"));
        assertTrue(alice.contains("https://community.example/discord.html"));
    }
}
