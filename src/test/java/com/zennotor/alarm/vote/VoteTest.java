/*
 * Runs votes from start to result on the test server. An op starts a vote, players answer through
 * the vote helper, and the tests read broadcast messages and manager state to see whether it
 * passed, failed or took effect. Where short votes are needed, duration and cooldown are changed
 * in config and the vote manager is reloaded.
 */
package com.zennotor.alarm.vote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

class VoteTest extends AlarmTestBase {

    /**
     * Sends the same answer once per named player, in order, so the tally can be checked between
     * calls.
     */
    private void vote(String answer, String... names) {
        for (String name : names) {
            run("as " + name + " alarm vote " + answer);
        }
    }

    // Job 26: an admin starts a vote, the majority says yes, the result takes effect.
    @Test
    void voteSkipNight() {
        run("join Alice op", "join Bob", "join Carol", "as Alice alarm vote start skipnight");
        assertTrue(received("Bob").contains("Vote gestartet: §eNacht überspringen?"));
        vote("yes", "Alice");
        assertTrue(received("Alice").contains("Vote-Stand: §a1 Ja §8| §c0 Nein"));
        // With three players online, Bob's yes makes 2 of 3, a majority, so the vote passes at
        // once.
        vote("yes", "Bob");
        assertTrue(received("Carol").contains("Vote angenommen."));
        assertTrue(received("Carol").contains("Die Nacht wurde übersprungen."));
    }

    // Job 26: refusals: start and cancel are for admins, one vote at a time, cooldown per type,
    // spectators have no vote, no vote without an active one.
    @Test
    void voteRefusalsAndCooldown() {
        run("join Alice op", "join Bob", "join Carol");
        player("Carol").setGameMode(GameMode.SPECTATOR);
        // Bob may neither start nor cancel, and Alice's yes finds no vote running. A second start
        // while airdrop runs is refused, and Carol as a spectator has no vote. After Alice
        // cancels, airdrop is refused with 60s left because no tick has passed, while skipnight
        // shows ready.
        run("as Bob alarm vote start airdrop", "as Alice alarm vote yes", "as Alice alarm vote start airdrop",
                "as Alice alarm vote start skipnight", "as Carol alarm vote yes", "as Bob alarm vote cancel",
                "as Alice alarm vote cancel", "as Alice alarm vote start airdrop", "as Alice alarm vote status");
        assertTrue(received("Bob").contains("No permission."));
        assertTrue(received("Alice").contains("Aktuell läuft kein Vote."));
        assertTrue(received("Alice").contains("Es läuft bereits ein Vote."));
        assertTrue(received("Carol").contains("Du bist für diesen Vote nicht stimmberechtigt."));
        assertTrue(received("Bob").contains("Vote abgebrochen"));
        assertTrue(received("Alice").contains("Dieser Vote-Typ ist im Cooldown. Bitte warte noch §f60s"));
        assertTrue(received("Alice").contains("airdrop: §e60s"));
        assertTrue(received("Alice").contains("skipnight: §abereit"));
    }

    // Job 26: rejected early once yes can no longer win, rejected at the timeout without a majority,
    // an accepted event vote starts the event.
    @Test
    void voteRejectedTimeoutAndEvent() {
        // A 10-second duration is 200 ticks at 20 ticks per second, so tick 200 below reaches the
        // timeout. A zero cooldown lets the same event vote start three times.
        config("votes.duration-seconds", 10);
        config("votes.cooldown-seconds-default", 0);
        plugin.getVoteManager().reload();
        run("join Alice op", "join Bob", "join Carol", "as Alice alarm vote start event glow");
        // Two no votes out of three leave yes unable to reach a majority, so the vote is rejected
        // without waiting.
        vote("no", "Bob", "Carol");
        assertTrue(received("Alice").contains("Vote abgelehnt."));

        run("as Alice alarm vote start event glow");
        vote("yes", "Alice");
        run("tick 200");
        assertTrue(received("Alice").contains("Vote abgelehnt (Timeout)."));
        assertFalse(plugin.getEventManager().isEventActive());

        run("as Alice alarm vote start event glow");
        // Alice and Bob give 2 of 3, so the event vote passes and the glow event starts.
        vote("yes", "Alice", "Bob");
        assertTrue(plugin.getEventManager().isEventActive());
        // An unknown event name and a border factor above 1 are refused at start.
        run("as Alice alarm vote start event nosuch", "as Alice alarm vote start borderaggressive 1.5");
        assertTrue(received("Alice").contains("Unbekanntes Event: §fnosuch"));
        assertTrue(received("Alice").contains("Factor muss zwischen 0 und 1 liegen"));
    }

    // Job 26: the round's votes: safe phase skip, faster border, border pause and resume, airdrop.
    @Test
    void voteEffectsDuringRound() {
        config("alarm.safe-phase.enabled", true);
        config("alarm.safe-phase.minutes", 5);
        plugin.reloadConfig();
        String[] all = {"Alice", "Bob", "Carol", "Dave", "Eve", "Finn"};
        run("join Alice op");
        // Six players join, so four yes votes in each vote below exceed half.
        for (int i = 1; i < all.length; i++) {
            run("join " + all[i]);
        }
        run("as Alice alarm team random", "alarm start");
        assertTrue(plugin.getAlarmManager().isInSafePhase());
        // Each type runs as its own vote, started only after the previous one was decided by four
        // yes votes. None may report a failed action.
        for (String type : new String[] {"safephaseskip", "borderaggressive 0.5", "borderpause", "borderresume", "airdrop"}) {
            run("as Alice alarm vote start " + type);
            vote("yes", "Alice", "Bob", "Carol", "Dave");
        }
        String alice = received("Alice");
        assertFalse(plugin.getAlarmManager().isInSafePhase());
        // A factor of 0.5 is shown as 50% faster.
        assertTrue(alice.contains("Border wurde aggressiver gestellt (§f50% schneller§e)."));
        assertTrue(alice.contains("Border wurde pausiert."));
        assertTrue(alice.contains("Border läuft wieder weiter."));
        assertTrue(alice.contains("Airdrop bei"));
        assertFalse(alice.contains("konnte nicht ausgeführt werden"));
    }
}
