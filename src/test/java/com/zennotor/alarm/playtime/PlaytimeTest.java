/*
 * Tests daily playtime limits for each dimension. It covers the admin commands that set, add, read
 * and reset the time, the limit applied when a player enters a dimension, the count that goes up
 * once a minute during a round, and the playable time window that freezes or kicks players. The
 * window tests write config and then call reload on the playtime manager before starting a round.
 */
package com.zennotor.alarm.playtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class PlaytimeTest extends AlarmTestBase {

    /**
     * Six players join, op Alice splits them into random teams and the console starts the round.
     * The assert stops later checks from running against a round that never began.
     */
    private void startRound() {
        run("join Alice op", "join Bob", "join Carol", "join Dave", "join Eve", "join Finn",
                "as Alice alarm team random", "alarm start");
        assertTrue(plugin.getAlarmManager().isActive());
    }

    // Job 27: /alarm playtime set|add|get|reset; entering a dimension shows the time left or sends back.
    @Test
    void playtimeCommandsAndDimensionLimit() {
        // Set 10 and then add 2 gives 12 minutes in the Nether. The values x and -1 are refused
        // and change nothing. Entering the Nether then reports 3 minutes left, which fits a
        // 15-minute Nether limit (15 - 12).
        run("join Alice op", "as Alice alarm playtime set Alice 10", "as Alice alarm playtime add Alice 2",
                "as Alice alarm playtime get Alice", "as Alice alarm playtime add Alice x",
                "as Alice alarm playtime add Alice -1", "tp Alice world_nether 100 70 100");
        String alice = received("Alice");
        assertTrue(alice.contains("- Nether: §f12m 0s"));
        assertTrue(alice.contains("Bitte eine gültige Zahl angeben."));
        assertTrue(alice.contains("Bitte eine nicht-negative Zahl angeben."));
        assertTrue(alice.contains("Du hast noch 3 Minute(n) in dieser Dimension."));

        // At 15 minutes the Nether time is used up. Going to the overworld first makes the second
        // teleport a fresh entry, which sends Alice back to the spawn of her current world.
        run("as Alice alarm playtime set Alice 15", "tp Alice world 0 70 0", "tp Alice world_nether 100 70 100");
        assertTrue(received("Alice").contains("Deine Zeit in dieser Dimension ist fuer heute abgelaufen."));
        assertEquals(player("Alice").getWorld().getSpawnLocation(), player("Alice").getLocation());

        // Reset clears every dimension, so even the overworld shows zero.
        run("as Alice alarm playtime reset Alice", "as Alice alarm playtime get Alice");
        assertTrue(received("Alice").contains("- Overworld: §f0m 0s"));
    }

    // Job 27: during a round each minute counts; near the limit a warning, at the limit back to the main world.
    @Test
    void playtimeCountsDuringRound() {
        startRound();
        // 1200 ticks is one minute of the round. Alice, in the Nether at 14, reaches 15 and is
        // sent to world. Bob, at 56, reaches 57 and is warned that 3 minutes are left, which fits
        // a 60-minute limit. Carol has no stored time and gets no warning.
        run("tp Alice world_nether 100 70 100", "alarm playtime set Alice 14", "alarm playtime set Bob 56", "tick 1200");
        assertEquals("world", player("Alice").getWorld().getName());
        assertTrue(received("Alice").contains("Deine Zeit in dieser Dimension ist fuer heute abgelaufen."));
        assertTrue(received("Bob").contains("Du hast noch 3 Minute(n) in dieser Dimension."));
        assertFalse(received("Carol").contains("Minute(n)"));
    }

    // Job 27: outside the playable window (here one wrapping midnight) players are frozen, or kicked.
    @Test
    void playableWindowFreezesOrKicks() {
        // The start is one hour ahead and the end one hour behind, so the window wraps past
        // midnight and always excludes the current time, whatever the clock says.
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        config("playtime.playable-window.enabled", true);
        config("playtime.playable-window.start", LocalTime.now().plusHours(1).format(hhmm));
        config("playtime.playable-window.end", LocalTime.now().minusHours(1).format(hhmm));
        config("playtime.kick-outside-window", false);
        // Reload so the manager uses the new start, end and kick settings before the round starts.
        plugin.getPlaytimeManager().reload();
        startRound();
        run("tick 40");
        assertTrue(received("Bob").contains("Gameplay ist aktuell gesperrt."));
        // A frozen player has walk speed 0. Turning the window off and ticking again puts back the
        // default speed of 0.2 without a reload.
        assertEquals(0F, player("Bob").getWalkSpeed());
        config("playtime.playable-window.enabled", false);
        run("tick 40");
        assertEquals(0.2F, player("Bob").getWalkSpeed());
        config("playtime.playable-window.enabled", true);

        // With kicking on and the settings reloaded, the next check removes Bob from the server,
        // and the kick reason appears in the log.
        config("playtime.kick-outside-window", true);
        plugin.getPlaytimeManager().reload();
        run("tick 40");
        assertNull(player("Bob"));
        assertTrue(logged("Der Server ist aktuell ausserhalb der Spielzeit."));
    }
}
