/*
 * Tests the logout penalty: quitting in combat or outside the border flags the player, who is
 * punished on rejoin by elimination or by glow and spawn. In DUMMY mode a FancyNpcs dummy stands
 * in and can be killed. with() loads FancyNpcs beside the plug-in; penalty reads the flag by the
 * offline player's UUID, so it works while the player is away.
 */
package com.zennotor.alarm.logout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.death.DeathTest;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.actions.ActionTrigger;
import de.oliver.fancynpcs.api.events.NpcInteractEvent;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class LogoutTest extends AlarmTestBase {

    @Override
    protected List<String> with() {
        return List.of("FancyNpcs");
    }

    private boolean penalty(String name) {
        return plugin.getDataManager().hasPenalty(Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    private boolean glowing(String name) {
        return player(name).getActivePotionEffects().stream().anyMatch(e -> e.getType() == PotionEffectType.GLOWING);
    }

    // Job 20: quitting in combat flags a penalty; on rejoin the player is punished (out, broadcast)
    @Test
    void quitInCombatPunishedOnRejoin() {
        run(DeathTest.TEAMS);
        // One point of damage from Alice puts Dave in combat, so his quit counts as illegal.
        run("alarm start", "damage Alice Dave 1", "quit Dave");
        assertTrue(penalty("Dave"));
        run("join Dave");
        // On rejoin, Dave is eliminated and not left on the server, the punishment is broadcast,
        // and the flag is cleared.
        assertNull(player("Dave"));
        assertTrue(plugin.getDataManager().isEliminated(Bukkit.getOfflinePlayer("Dave").getUniqueId()));
        assertTrue(ChatColor.stripColor(received("Alice")).contains("Player Dave logged out illegally and has been punished."));
        assertFalse(penalty("Dave"));
    }

    // Job 20: a quit out of combat inside the border is legal, one outside the border is not;
    // without eliminate-on-join the punishment is a glow (kept over a respawn) and the spawn
    @Test
    void quitRulesAndGlowPenalty() {
        config("logout-penalty.eliminate-on-join", false);
        run(DeathTest.TEAMS);
        // Eve's first quit, out of combat and inside the border, sets no flag; at x 2000 she is
        // outside it, and her second quit does.
        run("alarm start", "quit Eve");
        assertFalse(penalty("Eve"));
        run("join Eve", "tp Eve world 2000 70 0", "quit Eve");
        assertTrue(penalty("Eve"));
        run("join Eve");
        // Without eliminate-on-join she glows, stands at the world spawn and is not marked dead.
        assertTrue(glowing("Eve"));
        assertEquals(Bukkit.getWorld("world").getSpawnLocation(), player("Eve").getLocation());
        assertFalse(plugin.getDataManager().isDead(player("Eve").getUniqueId()));
        // Removing the glow by hand and then respawning shows that it is put back after a respawn.
        player("Eve").removePotionEffect(PotionEffectType.GLOWING);
        run("respawn Eve", "tick 2");
        assertTrue(glowing("Eve"));
    }

    // Job 20 (premium): DUMMY mode puts a FancyNpcs dummy in place that can be hit and killed
    @Test
    void dummyMode() throws Exception {
        premium();
        config("logout-penalty.mode", "DUMMY");
        config("logout-penalty.dummy.health", 2.0);
        config("logout-penalty.dummy.damage-cooldown-ms", 0);
        plugin.reloadPlugin();
        run(DeathTest.TEAMS);
        // Built before the quit, while Dave is online and his UUID can be read from the player.
        String npcName = "logout-dave-" + player("Dave").getUniqueId().toString().substring(0, 8);
        run("alarm start", "damage Alice Dave 1", "quit Dave");
        Npc dummy = FancyNpcsPlugin.get().getNpcManager().getNpc(npcName);
        assertNotNull(dummy);
        // While the dummy stands in, no penalty flag is set.
        assertFalse(penalty("Dave"));
        // With 2.0 health and no damage cooldown, the first left click leaves 1 HP and the second
        // kills the dummy, which removes it and sets the penalty.
        for (int hit = 0; hit < 2; hit++) {
            plugin.getServer().getPluginManager().callEvent(new NpcInteractEvent(dummy, player("Alice"), ActionTrigger.LEFT_CLICK));
        }
        assertTrue(received("Alice").contains("Logout-Dummy: §f1 HP"));
        assertTrue(ChatColor.stripColor(received("Alice")).contains("Du hast den Logout-Dummy von Dave eliminiert."));
        assertNull(FancyNpcsPlugin.get().getNpcManager().getNpc(npcName));
        assertTrue(penalty("Dave"));
    }

    // Job 20: DUMMY mode without premium stops the plug-in
    @Test
    void dummyModeNeedsPremium() {
        // No premium is activated here, so the reload turns the plug-in off, checked after two
        // ticks.
        config("logout-penalty.mode", "DUMMY");
        plugin.reloadPlugin();
        host.tick(2);
        assertTrue(logged("logout-penalty.mode=DUMMY ist ein Premiumfeature."));
        assertFalse(plugin.isEnabled());
    }
}
