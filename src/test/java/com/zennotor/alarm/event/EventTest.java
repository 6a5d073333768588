/*
 * Tests the event feature through commands run as players: listing the events of events.yml,
 * starting one at a time, stopping it, timed ends and automatic starts. eventsYml replaces
 * events.yml on disk and reloads the event manager, so a test's events come from the YAML it
 * writes; effect finds one potion effect on a player for the duration checks.
 */
package com.zennotor.alarm.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class EventTest extends AlarmTestBase {

    /**
     * Returns the first active effect of that type on the named player, or null when there is
     * none, which the stop check relies on.
     */
    private PotionEffect effect(String name, PotionEffectType type) {
        Player player = player(name);
        return player.getActivePotionEffects().stream().filter(e -> e.getType() == type).findFirst().orElse(null);
    }

    /**
     * Writing the file is not enough on its own: the reload makes the event manager read it, so
     * later assertions see the new list.
     */
    private void eventsYml(String yaml) throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "events.yml").toPath(), yaml);
        plugin.getEventManager().reload();
    }

    // Job 25: /alarm event lists the events of events.yml; a GLOW event makes everyone glow until stopped.
    @Test
    void eventListStartAndStop() {
        run("join Alice op", "join Bob", "as Alice alarm event");
        assertTrue(received("Alice").contains("Verfügbare Events: §fglow, speed"));

        run("as Alice alarm event glow", "tick 1");
        assertTrue(received("Bob").contains("Event gestartet: §eGlow"));
        assertEquals(20, effect("Bob", PotionEffectType.GLOWING).getDuration());
        // A second start while glow runs is refused with the running id; stop then removes the
        // glowing effect and tells players glow has ended.
        run("as Alice alarm event speed", "as Alice alarm event stop");
        assertTrue(received("Alice").contains("Ein Event laeuft bereits: §fglow"));
        assertEquals(null, effect("Bob", PotionEffectType.GLOWING));
        assertTrue(received("Bob").contains("Das Event §fglow §7ist beendet."));
        // Stop with nothing running, an unknown id, and Bob, who joined without op, are each
        // refused.
        run("as Alice alarm event stop", "as Alice alarm event nosuch", "as Bob alarm event glow");
        assertTrue(received("Alice").contains("Kein Event aktiv."));
        assertTrue(received("Alice").contains("Unbekanntes Event: §fnosuch"));
        assertTrue(received("Bob").contains("No permission."));
    }

    // Job 25: an EFFECT event gives its effects for the whole event and ends by itself after its duration.
    @Test
    void effectEventEndsAfterDuration() throws Exception {
        eventsYml("events:\n  rush:\n    type: EFFECT\n    total-duration-seconds: 1\n"
                + "    effects:\n      - {type: SPEED, amplifier: 2}\n      - {type: NOPE}\n  bad:\n    type: FOO\n");
        // The bad event with type FOO is left out of the ids, while rush stays even though its
        // NOPE effect is unknown and only logged.
        assertEquals(Set.of("rush"), plugin.getEventManager().getEventIds());
        assertTrue(logged("Unknown effect type in events.yml: NOPE"));
        run("join Alice op", "as Alice alarm event rush");
        PotionEffect speed = effect("Alice", PotionEffectType.SPEED);
        assertEquals(2, speed.getAmplifier());
        // total-duration-seconds 1 is 20 ticks at 20 ticks a second, so 21 ticks later the event
        // is over.
        assertEquals(20, speed.getDuration());
        run("tick 21");
        assertFalse(plugin.getEventManager().isEventActive());
    }

    // Job 25: an auto event starts by itself after its interval.
    @Test
    void autoEventStartsAfterInterval() throws Exception {
        eventsYml("events:\n  glow:\n    type: GLOW\n    auto: true\n    auto-interval-minutes: 1\n");
        // One interval minute is 1200 ticks: after 1199 ticks nothing runs yet, and the 1200th
        // tick starts the event.
        run("join Alice", "tick 1199");
        assertFalse(plugin.getEventManager().isEventActive());
        run("tick 1");
        assertTrue(plugin.getEventManager().isEventActive());
    }
}
