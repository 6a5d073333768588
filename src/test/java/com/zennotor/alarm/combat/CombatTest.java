/*
 * Checks combat tagging. A PvP hit tags both players, the tag expires after the configured
 * seconds, a projectile tags its shooter, and a death clears both tags. Hits between teammates are
 * cancelled unless friendly fire is on, and any PvP hit is cancelled during the safe phase. With
 * premium, a new fight between two teams is posted once to the combat webhook. Every test builds
 * the two teams from DeathTest.TEAMS, Wolves (Alice, Bob, Carol) and Bears (Dave, Eve, Finn), and
 * starts a round with alarm start.
 */
package com.zennotor.alarm.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.death.DeathTest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

class CombatTest extends AlarmTestBase {

    /**
     * Asks the test base to load PlaceholderAPI as well, which the papi command in
     * combatTagAndExpiry uses.
     */
    @Override
    protected List<String> with() {
        return List.of("PlaceholderAPI");
    }

    private boolean inCombat(String name) {
        return plugin.getCombatManager().isInCombat(player(name));
    }

    // Job 19: a PvP hit tags both players (placeholders show it); the tag ends after combat.tag-seconds
    @Test
    void combatTagAndExpiry() throws Exception {
        // One second keeps the expiry wait short. Only the combat manager is reloaded to read the
        // value.
        config("combat.tag-seconds", 1);
        plugin.getCombatManager().reload();
        run(DeathTest.TEAMS);
        // Right after the hit, the placeholders resolve to "YES:1": Dave is in combat with one
        // second left.
        run("alarm start", "damage Alice Dave 1", "papi Dave %minecraftalarm_combat%:%minecraftalarm_combat_seconds%");
        assertTrue(inCombat("Alice") && inCombat("Dave"));
        assertTrue(output.contains("YES:1"));
        // Polls ticks until Dave gets the end-of-combat message. After that, both players are
        // untagged and Alice has 0 seconds remaining.
        tickUntil(() -> received("Dave").contains("Du bist nicht mehr im Kampf."));
        assertFalse(inCombat("Alice") || inCombat("Dave"));
        assertEquals(0, plugin.getCombatManager().getRemainingCombatSeconds(player("Alice")));
    }

    // Job 19: a projectile hit tags its shooter; a death clears the tags of victim and killer
    @Test
    void projectileTagsShooterAndDeathClears() {
        run(DeathTest.TEAMS);
        run("alarm start");
        Player alice = player("Alice");
        // The damager in the event is the firework, not Alice. The tag on Alice can only come from
        // the rocket's shooter.
        Firework rocket = alice.getWorld().spawn(alice.getLocation(), Firework.class);
        rocket.setShooter(alice);
        plugin.getServer().getPluginManager().callEvent(
                new EntityDamageByEntityEvent(rocket, player("Dave"), DamageCause.PROJECTILE, 2));
        assertTrue(inCombat("Alice") && inCombat("Dave"));
        // Alice kills Dave, and the tags of both the victim and the killer are gone.
        run("kill Dave Alice");
        assertFalse(inCombat("Alice") || inCombat("Dave"));
    }

    // Job 19: hits between teammates are cancelled unless friendly fire (premium) is on;
    // any PvP hit is cancelled during the safe phase
    @Test
    void friendlyFireAndSafePhase() throws Exception {
        run(DeathTest.TEAMS);
        // Alice and Bob are both Wolves, so the hit is cancelled and Bob is not tagged.
        run("alarm start", "damage Alice Bob 1");
        assertTrue(output.contains("(Alice -> Bob: cancelled)"));
        assertFalse(inCombat("Bob"));
        premium();
        config("team.friendly-fire", true);
        plugin.reloadPlugin();
        run("damage Alice Bob 1");
        assertTrue(inCombat("Bob"));
        // Eve and Dave are both Bears and friendly fire is now on, yet the hit is cancelled
        // because the safe phase is active.
        run("alarm safephase set 5", "damage Eve Dave 1");
        assertTrue(output.contains("(Eve -> Dave: cancelled)"));
        assertTrue(received("Eve").contains("Während der Safephase ist PvP deaktiviert."));
        assertFalse(inCombat("Eve"));
    }

    // Job 19 (premium): a new fight between two teams goes to the combat webhook once
    @Test
    void combatWebhook() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 makes the system pick a free port. The server only records each request body on
        // the loopback address.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        web.start();
        try {
            premium();
            config("webhooks.enabled", true);
            config("webhooks.combat-notifications.enabled", true);
            config("webhooks.combat-notifications.url", "http://127.0.0.1:" + web.getAddress().getPort() + "/hook");
            plugin.reloadPlugin();
            run(DeathTest.TEAMS);
            // Both hits belong to the same fight between Wolves and Bears, so only one post is
            // expected.
            run("alarm start", "damage Alice Dave 1", "damage Dave Alice 1");
            tickUntil(() -> !posts.isEmpty());
            // Waits 300 ms more so that a second post, if one were sent, would be counted.
            Thread.sleep(300);
            assertEquals(1, posts.size());
            assertTrue(posts.get(0).contains("Combat Log") && posts.get(0).contains("Wolves") && posts.get(0).contains("Bears"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            web.stop(0);
        }
    }
}
