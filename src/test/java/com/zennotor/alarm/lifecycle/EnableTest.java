/*
 * Tests enabling, disabling, reloading and the licence rules on a hosted server. restart stops the
 * host and starts a new one on the same folder, replacing both host and plugin, so whatever was
 * written to disk must be read back afterwards. It ticks until the plug-in has an alarm manager or
 * has disabled itself, which lets licence tests observe a failed enable. logIndex orders log lines
 * for the update-check test.
 */
package com.zennotor.alarm.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.MinecraftAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

import standin.Host;

class EnableTest extends AlarmTestBase {

    /** Stops the server and starts a new one on the same folder, as an operator restarting it. */
    private void restart() throws Exception {
        host.stop();
        host = new Host(serverDir.toFile(), output::add);
        // with() names the extra plug-ins to load; LogoutTest overrides it to add FancyNpcs.
        host.start(getClass().getClassLoader(), with());
        // The old reference belongs to the stopped server, so the new instance must be fetched.
        plugin = (MinecraftAlarm) host.getPlugin();
        // Either condition ends the wait, so an enable that disables itself is observed as well as
        // a successful one.
        tickUntil(() -> plugin.getAlarmManager() != null || !plugin.isEnabled());
    }

    /**
     * Returns the index of the first log line containing the text, or -1 when none, so two
     * messages can be ordered by index.
     */
    private int logIndex(String text) {
        List<String> log = host.getServer().getLog();
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    // Job 1 (issue 5): the console host runs typed lines and prints the plug-in's answers
    @Test
    void hostRunsConsoleLines() {
        run("join Alice op", "as Alice alarm team create Wolves", "as Alice alarm team info");
        // The stop line returns false, and the disable banner then appears in the output.
        assertFalse(host.run("stop"));
        assertTrue(output.contains("[Alice] [Alarm] Team Wolves created."));
        assertTrue(output.contains("[Alice] [Alarm] Team: Wolves (wolves)"));
        assertTrue(output.stream().anyMatch(line -> line.contains("Disabled ✗")));
    }

    // Job 1: default files, data files, banner, commands; an edited file is kept
    @Test
    void enableFillsDataFolder() throws Exception {
        File folder = plugin.getDataFolder();
        for (String name : List.of("config.yml", "loot.yml", "messages.yml", "events.yml", "killeffects.yml",
                "players.yml", "teams.yml", "applications.yml", "spawn.yml", "server-id.txt")) {
            assertTrue(new File(folder, name).isFile(), name);
        }
        assertTrue(logged("Status:  Enabled ✓"));
        assertTrue(logged("Premium: Inaktiv ✗"));
        run("join Alice op", "as Alice alarm", "as Alice nick", "as Alice adminreport");
        assertFalse(received("Alice").contains("Unknown command"));

        File messages = new File(folder, "messages.yml");
        // (?m) makes ^ and $ match per line, so only the first join: line is rewritten, with $1
        // keeping indentation and key: "  join: ..." becomes "  join: '&a%player% ist da
        // (edited)'".
        Files.writeString(messages.toPath(), Files.readString(messages.toPath())
                .replaceFirst("(?m)^(\\s*join:).*$", "$1 '&a%player% ist da (edited)'"));
        restart();
        run("join Bob");
        // Bob sees the edited text after the restart, so an existing messages.yml is not
        // overwritten by the default.
        assertTrue(received("Bob").contains("Bob ist da (edited)"));
    }

    // Job 2
    @Test
    void disableRemovesAirdropsAndKeepsData() throws Exception {
        run("join Alice op", "as Alice alarm setspawn", "alarm start", "alarm airdrop spawn",
                "as Alice alarm team create Wolves");
        Location drop = plugin.getAirdropManager().listActiveAirdrops().getFirst().location();
        assertEquals(Material.CHEST, drop.getBlock().getType());
        // Stopping must remove the airdrop chest, while team, spawn and the running round survive
        // on disk for the restart.
        host.stop();
        assertTrue(logged("Disabled ✗"));
        assertNotEquals(Material.CHEST, drop.getBlock().getType());

        restart();
        assertEquals(Server.offlineUuid("Alice"), plugin.getTeamManager().getTeamById("wolves").getCaptain());
        assertTrue(plugin.getSpawnManager().hasSpawn());
        assertTrue(plugin.getAlarmManager().isActive());
    }

    // Job 3
    @Test
    void reloadRereadsConfig() {
        // The changed value is not read until reload: status shows 1700.0 first, then 900.0.
        config("border.start-size", 900.0);
        run("join Alice op", "as Alice alarm border status");
        assertTrue(received("Alice").contains("start=§f1700.0"));
        run("as Alice alarm reload", "as Alice alarm border status");
        assertTrue(received("Alice").contains("Reloaded."));
        assertTrue(received("Alice").contains("start=§f900.0"));
    }

    // Job 4 (issue 3): the update check fails here (no licence server), enabling goes on after it
    @Test
    void enablingGoesOnAfterFailedUpdateCheck() {
        int failed = logIndex("Update-Prüfung fehlgeschlagen");
        assertTrue(failed >= 0);
        // A larger index means the banner came after the failure, so enabling did not stop there.
        assertTrue(logIndex("Status:  Enabled") > failed);
        assertTrue(plugin.isEnabled());
    }

    // Job 5: free mode and /license; with a licence /license reports it
    @Test
    void licenseCommand() throws Exception {
        run("join Alice", "as Alice license");
        assertTrue(received("Alice").contains("Premium nicht aktiv. Grund: §fPremium nicht aktiviert"));
        premium();
        run("as Alice license");
        assertTrue(received("Alice").contains("Premium aktiv. Server-ID: §f" + plugin.getPremiumManager().getServerId()));
    }

    // Job 5: a premium feature switched on without a licence disables the plug-in on reload
    @Test
    void premiumFeatureWithoutLicenceDisables() throws Exception {
        config("alarm.start-cages.enabled", true);
        // The disable comes some time after the reload, so the test ticks until the plug-in is
        // off.
        run("alarm reload");
        tickUntil(() -> !plugin.isEnabled());
        assertTrue(logged("alarm.start-cages.enabled ist ein Premiumfeature."));
    }

    // Job 5: a master-key that does not check in disables the plug-in on enable
    @Test
    void masterKeyThatDoesNotCheckInDisables() throws Exception {
        config("master-key", "ABCD-1234");
        restart();
        assertFalse(plugin.isEnabled());
        assertTrue(logged("Premium-Funktionen aktiv, aber kein gültiger Key."));
    }

    // Job 5: ten active participants are allowed in free mode, eleven disable the plug-in
    @Test
    void freeLimitOfTenParticipants() throws Exception {
        run("join Alice op");
        for (int i = 1; i <= 10; i++) {
            run("join P" + i);
        }
        // Ten players plus Alice, an operator, are put into teams, and the reload keeps the
        // plug-in running.
        run("as Alice alarm team random", "alarm reload");
        host.tick(2);
        assertTrue(plugin.isEnabled());
        // With P11, twelve players have joined, yet the log names 11 active players, so Alice is
        // not among those counted.
        run("join P11", "as Alice alarm team random", "alarm reload");
        tickUntil(() -> !plugin.isEnabled());
        assertTrue(logged("Free-Version ueberschritten: 11 aktive Alarm-Spieler"));
    }
}
