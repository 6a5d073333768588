/*
 * Tests a round from start to finish through console and player commands. It covers starting and
 * the reasons a start is refused, pause, continue and reset, the safe phase, the shrinking world
 * border and teleports out of it, the spawn point and its border, premium start cages, and the win
 * once only one team is left. Teams are filled with three members, which start treats as full in
 * the default mode. Assertions read the alarm and border managers, the overworld border and the
 * messages each player received.
 */
package com.zennotor.alarm.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.alarm.AlarmManager;
import com.zennotor.alarm.start.StartCageManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

class RoundTest extends AlarmTestBase {

    /** The players join and are put into the team by the console. */
    private void team(String team, String... names) {
        // Each player joins before the console assigns them, so they are online when they are
        // added to the team.
        for (String name : names) {
            run("join " + name, "alarm adminteam " + name + " " + team);
        }
    }

    private AlarmManager alarm() {
        return plugin.getAlarmManager();
    }

    /**
     * The border of the world named world, which is the border the round and spawn commands act on
     * in these tests.
     */
    private WorldBorder border() {
        return Bukkit.getWorld("world").getWorldBorder();
    }

    /**
     * Fires a teleport for Alice to (x, 65, x) with the given cause and returns whether a listener
     * cancelled it. Alice must be online.
     */
    private boolean teleportCancelled(TeleportCause cause, double x) {
        Player alice = player("Alice");
        PlayerTeleportEvent event = new PlayerTeleportEvent(alice, alice.getLocation(), new Location(alice.getWorld(), x, 65, x), cause);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    // Job 6
    @Test
    void startAndStop() {
        // Three members make Wolves full, so the team checks let the start through.
        team("Wolves", "A1", "A2", "A3");
        run("join Alice op", "as Alice alarm start");
        assertTrue(alarm().isActive());
        assertTrue(received("A1").contains("Alarm started."));
        // A second start while the round runs is refused. Stop then ends the round and tells the
        // team members.
        run("as Alice alarm start", "as Alice alarm stop");
        assertTrue(received("Alice").contains("Alarm laeuft bereits."));
        assertFalse(alarm().isActive());
        assertTrue(received("A1").contains("Alarm stopped."));
    }

    // Job 6: the team checks refuse the start, a non-admin may not start, force needs premium
    @Test
    void startRefusals() {
        // Bob has no permission. Alice's start fails because Bob and Carol are not in any team.
        run("join Alice op", "join Bob", "join Carol", "as Bob alarm start", "as Alice alarm start");
        assertTrue(received("Bob").contains("No permission."));
        assertTrue(received("Alice").contains("Diese Spieler sind in keinem Team: §fBob, Carol"));
        // Wolves has 2 of 3 members, so forcestart without premium stops at the full-team check.
        run("as Bob alarm team create Wolves", "as Carol alarm team join wolves", "as Alice alarm forcestart");
        assertTrue(received("Alice").contains("Diese Teams sind nicht voll: §fWolves (2/3)"));
        // Dave makes Wolves 3/3, but start force still needs a valid premium key, so the round
        // stays inactive.
        run("join Dave", "as Dave alarm team join wolves", "as Alice alarm start force");
        assertTrue(received("Alice").contains("forcestart überspringt Team-Checks nur mit gültigem Premium-Key."));
        assertFalse(alarm().isActive());
    }

    // Job 6 (premium): forcestart passes the team checks that refuse a plain start
    @Test
    void forceStartWithPremium() throws Exception {
        run("join Alice op");
        team("Wolves", "A1", "A2", "A3");
        premium();
        // DUO mode, applied by the reload, sets the limit to 2. The three-member Wolves team is
        // then over the limit, so a plain start is refused and forcestart starts the round anyway.
        config("team.mode", "DUO");
        plugin.reloadPlugin();
        run("as Alice alarm start");
        assertTrue(received("Alice").contains("ueberschreiten das Teamlimit: §fWolves (3/2)"));
        run("as Alice alarm forcestart");
        assertTrue(alarm().isActive());
        assertTrue(received("A1").contains("[FORCE] Alarm wurde trotz unfairer Teams gestartet."));
    }

    // Job 6: pause and continue freeze and resume the round; reset clears the round state
    @Test
    void pauseContinueReset() {
        team("Wolves", "A1", "A2", "A3");
        // A pause before the start is refused as not active, and a second pause is refused as
        // already paused. A pause also pauses the border shrinking.
        run("join Alice op", "as Alice alarm pause", "as Alice alarm start", "as Alice alarm pause", "as Alice alarm pause");
        assertTrue(received("Alice").contains("Alarm ist nicht aktiv."));
        assertTrue(received("Alice").contains("Alarm ist bereits pausiert."));
        assertTrue(alarm().isPaused());
        assertTrue(plugin.getBorderManager().isShrinkingPaused());
        run("as Alice alarm continue", "as Alice alarm continue");
        assertTrue(received("A1").contains("Alarm wurde fortgesetzt."));
        assertTrue(received("Alice").contains("Alarm ist nicht pausiert."));
        assertFalse(plugin.getBorderManager().isShrinkingPaused());
        // Reset ends the round and clears A1's dead flag.
        run("kill A1", "as Alice alarm reset");
        assertFalse(alarm().isActive());
        assertFalse(plugin.getDataManager().isDead(player("A1").getUniqueId()));
        assertTrue(received("Alice").contains("Reset erfolgreich durchgeführt."));
    }

    // Job 7
    @Test
    void safePhaseBlocksPvp() {
        team("Wolves", "A1", "A2", "A3");
        team("Bears", "B1", "B2", "B3");
        // During a five-minute safe phase, damage from A1 to B1 is cancelled. After the skip, 2
        // damage takes B1 from 20 down to 18.
        run("alarm safephase set 5", "alarm start", "damage A1 B1 2");
        assertTrue(output.contains("(A1 -> B1: cancelled)"));
        run("alarm safephase skip", "damage A1 B1 2");
        assertEquals(18.0, player("B1").getHealth());
    }

    // Job 7: pause, continue, reload and skip; the border waits for the phase when told to
    @Test
    void safePhaseControls() {
        // With shrinking turned off during the safe phase, the border stays still through a safe
        // phase pause and through a general pause and continue. It only starts once the phase is
        // skipped.
        config("border.shrink-during-safe-phase", false);
        // Both commands fail before any round exists, and -1 is below the minimum of 0 minutes.
        run("join Alice op", "alarm safephase pause", "alarm safephase set -1");
        assertTrue(logged("Safephase konnte nicht pausiert werden."));
        assertTrue(logged("Bitte mindestens 0 Minuten angeben."));
        run("alarm safephase set 5", "alarm start", "alarm safephase pause");
        assertTrue(alarm().isSafePhasePaused());
        assertFalse(plugin.getBorderManager().isShrinkingRunning());
        run("alarm pause", "alarm continue");
        assertFalse(plugin.getBorderManager().isShrinkingRunning());
        run("alarm safephase continue");
        assertFalse(alarm().isSafePhasePaused());
        // After the minutes are changed to 1 and reloaded, at most 60 seconds of the phase remain.
        config("alarm.safe-phase.minutes", 1);
        run("alarm safephase reload");
        assertTrue(alarm().getSafePhaseRemainingSeconds() <= 60);
        // The second skip finds no safe phase left and logs that.
        run("alarm safephase skip", "alarm safephase skip");
        assertFalse(alarm().isInSafePhase());
        assertTrue(plugin.getBorderManager().isShrinkingRunning());
        assertTrue(logged("Es gibt aktuell keine Safephase zum Überspringen."));
    }

    // Job 8
    @Test
    void borderShrinksAndHurtsOutside() throws Exception {
        // The border goes from 100 to 20 over one minute, with Alice placed at 500, 500, far
        // outside it.
        run("join Alice op", "alarm border set-start 100", "alarm border set-end 20", "alarm border set-duration 1",
                "alarm start", "tp Alice world 500 65 500");
        // A short wait lets the shrink begin, so the size must lie strictly between the start
        // value and the end value.
        Thread.sleep(50);
        assertTrue(border().getSize() < 100 && border().getSize() > 20);
        // Two seconds outside the border must take some of Alice's health.
        host.tick(40);
        assertTrue(player("Alice").getHealth() < 20);
        run("as Alice alarm border status");
        assertTrue(received("Alice").contains("start=§f100.0 §7end=§f20.0 §7dauer=§f1m"));
    }

    // Job 8: pause and continue, progress announcements, refused values
    @Test
    void borderControls() {
        // Announcements every second take effect only after the plugin is reloaded.
        config("border.progress-announcement.enabled", true);
        config("border.progress-announcement.interval-seconds", 1);
        plugin.reloadPlugin();
        // Before any round, the border cannot be paused, a duration of 0 is refused and abc is not
        // a number.
        run("join Alice op", "alarm border pause", "alarm border set-duration 0", "alarm border set-start abc");
        assertTrue(logged("Border konnte nicht pausiert werden."));
        assertTrue(logged("Die Border-Zeit muss größer als 0 sein."));
        assertTrue(logged("Bitte eine gültige Zahl angeben."));
        run("alarm start", "alarm border pause");
        assertTrue(plugin.getBorderManager().isShrinkingPaused());
        // One second passes while the border is paused, and no progress announcement is sent.
        host.tick(20);
        assertFalse(received("Alice").contains("Border aktuell"));
        run("alarm border continue");
        assertFalse(plugin.getBorderManager().isShrinkingPaused());
        host.tick(20);
        // Once the border continues, a second of ticks brings an announcement with the current
        // size and, after the arrow, the target size.
        assertTrue(received("Alice").contains("Border aktuell: §e"));
        assertTrue(received("Alice").contains("§7-> §c1500.0"));
    }

    // Job 8 (issue 3): ender pearl and chorus fruit cannot leave the border during a round
    @Test
    void pearlOutOfBorderCancelled() {
        // The border is 100 wide, so x 500 is outside it and x 10 is inside.
        run("join Alice op", "alarm border set-start 100", "alarm start");
        assertTrue(teleportCancelled(TeleportCause.ENDER_PEARL, 500));
        assertTrue(teleportCancelled(TeleportCause.CHORUS_FRUIT, 500));
        assertTrue(received("Alice").contains("Du kannst dich nicht aus der Border teleportieren."));
        assertFalse(teleportCancelled(TeleportCause.ENDER_PEARL, 10));
        // A teleport by command is not blocked, only pearl and chorus fruit teleports. After stop,
        // pearls are no longer blocked either.
        assertFalse(teleportCancelled(TeleportCause.COMMAND, 500));
        run("alarm stop");
        assertFalse(teleportCancelled(TeleportCause.ENDER_PEARL, 500));
    }

    // Job 9
    @Test
    void spawnAndSpawnBorder() {
        // Setting a spawn border before any spawn is refused. The spawn is then set at 40, 65, -30
        // and a radius of 0 is refused. Radius 10 gives a border 20 wide, centred on x 40.
        run("join Alice op", "tp Alice world 40 65 -30", "as Alice alarm setspawn border 10", "as Alice alarm setspawn",
                "as Alice alarm setspawnborder 0", "as Alice alarm setspawnborder 10");
        assertTrue(received("Alice").contains("Kein Spawnpunkt gesetzt."));
        assertTrue(received("Alice").contains("Spawnpunkt gesetzt auf §fX:40 Y:65 Z:-30"));
        assertTrue(received("Alice").contains("Radius muss größer als 0 sein."));
        assertEquals(20.0, border().getSize());
        assertEquals(40.0, border().getCenter().getX());
        run("join Bob");
        // A first join puts Bob at the spawn, x 40.
        assertEquals(40.0, player("Bob").getLocation().getX());
        // On rejoin Bob keeps his last position, x 45, instead of going back to the spawn.
        run("tp Bob world 45 65 -30", "quit Bob", "join Bob");
        assertEquals(45.0, player("Bob").getLocation().getX());
        // After a respawn Bob is back at the spawn z of -30.
        run("kill Bob", "respawn Bob");
        assertEquals(-30.0, player("Bob").getLocation().getZ());
    }

    // Job 10 (premium)
    @Test
    void startCagesCountdown() throws Exception {
        premium();
        config("alarm.start-cages.enabled", true);
        config("alarm.start-cages.countdown-seconds", 2);
        plugin.reloadPlugin();
        team("Wolves", "A1", "A2", "A3");
        run("alarm start");
        StartCageManager cages = plugin.getStartCageManager();
        // While the countdown runs, the round itself is not active yet.
        assertTrue(cages.isCountdownActive());
        assertFalse(alarm().isActive());
        // The block under A1 must be the glass floor of the cage.
        Location floor = player("A1").getLocation().add(0, -1, 0);
        assertEquals(Material.GLASS, floor.getBlock().getType());
        assertTrue(received("A1").contains("Alarm startet gleich."));
        // During the countdown the teleport is cancelled and the damage is blocked, so A1 keeps
        // full health.
        run("tp A1 world 0 65 0", "damage A2 A1 2");
        assertTrue(output.contains("(teleport of A1 cancelled)"));
        assertEquals(20.0, player("A1").getHealth());
        // 40 ticks cover the 2-second countdown. The round starts and the cage floor is removed.
        host.tick(40);
        assertTrue(alarm().isActive());
        assertTrue(received("A1").contains("LOS!"));
        assertNotEquals(Material.GLASS, floor.getBlock().getType());
    }

    // Job 10 (premium): /alarm stop aborts the countdown and removes the cages
    @Test
    void stopAbortsStartCages() throws Exception {
        premium();
        config("alarm.start-cages.enabled", true);
        plugin.reloadPlugin();
        team("Wolves", "A1", "A2", "A3");
        run("alarm start");
        Location floor = player("A1").getLocation().add(0, -1, 0);
        run("alarm stop");
        assertFalse(plugin.getStartCageManager().isCountdownActive());
        assertNotEquals(Material.GLASS, floor.getBlock().getType());
        // Six seconds later the round is still inactive, so the aborted countdown does not start
        // the round after all.
        host.tick(120);
        assertFalse(alarm().isActive());
    }

    // Job 11: one wiped team of three ends nothing; the last team standing wins
    @Test
    void lastTeamStandingWins() {
        // The spawn is set at x 30, which the winners are sent back to at the end.
        run("join Alice op", "tp Alice world 30 65 30", "as Alice alarm setspawn");
        team("Wolves", "A1", "A2", "A3");
        team("Bears", "B1", "B2", "B3");
        team("Foxes", "F1", "F2", "F3");
        // Wiping out Bears still leaves two teams, so the round goes on. Wiping out Foxes leaves
        // Wolves as the only team and ends the round.
        run("alarm start", "kill B1 A1", "kill B2 A1", "kill B3 A1");
        assertTrue(alarm().isActive());
        run("kill F1 A1", "kill F2 A1", "kill F3 A1");
        assertFalse(alarm().isActive());
        assertTrue(received("A1").contains("Das Team §eWolves §6hat gewonnen!"));
        assertTrue(received("A1").contains("[title] §6Team | §eWolves §6hat gewonnen!"));
        // After 50 ticks a firework exists in the world, and A2 has been sent to the spawn at x
        // 30.
        host.tick(50);
        assertTrue(Bukkit.getWorld("world").getEntities().stream().anyMatch(entity -> entity instanceof Firework));
        assertEquals(30.0, player("A2").getLocation().getX());
    }
}
