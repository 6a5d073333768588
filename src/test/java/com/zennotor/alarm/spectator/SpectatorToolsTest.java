/*
 * Drives the spectator-tools commands on the test server from AlarmTestBase. The first test
 * enables the feature with premium, feeds in one move and one kill, and then reads the heatmap,
 * team path, kill list and replay camera output from Alice's chat and state. The second test
 * checks each refusal message. Config values only take effect after reloadPlugin, so both tests
 * reload before running the commands.
 */
package com.zennotor.alarm.spectator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

class SpectatorToolsTest extends AlarmTestBase {

    // Job 29: heatmap, team path, kill list, replay camera and live vote panel from collected moves and kills.
    @Test
    void spectatorTools() throws Exception {
        premium();
        config("spectator-tools.enabled", true);
        plugin.reloadPlugin();
        run("join Alice op", "join Bob", "join Carol", "as Bob alarm team create Bears");
        World world = Bukkit.getWorld("world");
        // Calling the move event only notifies listeners and does not move Bob. The kill below is
        // therefore recorded at his spawn point 0 65 0, while the path records the event's
        // destination 40,41.
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(player("Bob"),
                new Location(world, 0, 65, 0), new Location(world, 40, 65, 41)));
        // The path subcommand takes a team id. It is read from the team manager because Bob
        // created the team under the name Bears.
        run("kill Bob Carol", "as Alice alarm spectools heatmap", "as Alice alarm spectools path "
                + plugin.getTeamManager().getTeam(player("Bob").getUniqueId()).getId(),
                "as Alice alarm spectools kills", "as Alice alarm spectools replay 0");
        String alice = received("Alice");
        assertTrue(alice.contains("1. §fworld §7@ §f8 8 §8| §e5"));
        assertTrue(alice.contains("2. §fworld §7@ §f40 40 §8| §e1"));
        assertTrue(alice.contains("- §fBob §7(world): §f40,41"));
        assertTrue(alice.contains("#0 §fBob §7von §fCarol §7@ §fworld 0 65 0"));
        assertTrue(alice.contains("Replay-Kamera gesetzt auf Kill von §fBob"));
        // The camera stands 1.2 blocks above the kill at y 65, and Alice is switched to spectator
        // mode.
        assertEquals(66.2, player("Alice").getLocation().getY(), 1e-9); // above the death spot
        assertEquals(GameMode.SPECTATOR, player("Alice").getGameMode());

        // Two ticks let the panel push its first action bar, which reports that no vote is active.
        run("as Alice alarm spectools votepanel on", "tick 2", "as Alice alarm spectools votepanel status");
        assertTrue(received("Alice").contains("[actionbar] §7Kein aktiver Vote."));
        assertTrue(received("Alice").contains("Live-Vote-Panel: §aAKTIV"));
    }

    // Job 29: refusals: without premium, for non-admins, replay without kills, bad numbers.
    @Test
    void spectatorToolsRefusals() throws Exception {
        run("join Alice op", "join Bob", "as Alice alarm spectools heatmap");
        assertTrue(received("Alice").contains("Spectator-Tools sind deaktiviert oder benötigen Premium."));
        premium();
        config("spectator-tools.enabled", true);
        plugin.reloadPlugin();
        // Bob is not an admin. Replay with no kills, a non-numeric limit and an unknown team id
        // each get their own answer.
        run("as Bob alarm spectools kills", "as Alice alarm spectools replay", "as Alice alarm spectools kills x",
                "as Alice alarm spectools path nope");
        assertTrue(received("Bob").contains("No permission."));
        assertTrue(received("Alice").contains("Keine Kill-Replay-Daten vorhanden."));
        assertTrue(received("Alice").contains("Limit muss eine Zahl sein."));
        assertTrue(received("Alice").contains("Team nicht gefunden: §fnope"));
    }
}
