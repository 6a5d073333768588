/*
 * Tests the restrictions that hold before the alarm round: breaking, placing, damage and hunger
 * loss are cancelled, operators pass through op-bypass, and a started round lifts them all. breaks
 * fires a break event for the named player at a fixed block and returns whether it was cancelled.
 */
package com.zennotor.alarm.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PreAlarmRestrictionTest extends AlarmTestBase {

    private boolean breaks(String name) {
        Player player = player(name);
        return cancelled(new BlockBreakEvent(player.getWorld().getBlockAt(3, 64, 3), player));
    }

    // Job 31: before the round, breaking, placing, damage and hunger loss are blocked.
    @Test
    void preAlarmRestrictions() {
        run("join Alice", "join Bob");
        Player bob = player("Bob");
        assertTrue(breaks("Bob"));
        assertTrue(cancelled(new BlockPlaceEvent(bob.getWorld().getBlockAt(3, 65, 3), new ItemStack(Material.DIRT), bob)));
        assertTrue(received("Bob").contains("Vor Alarm-Start ist diese Aktion deaktiviert."));
        run("damage Alice Bob 4");
        assertTrue(output.contains("(Alice -> Bob: cancelled)"));
        // Only a loss is cancelled: a food level one below the current one is refused, and an
        // unchanged level passes.
        assertTrue(cancelled(new FoodLevelChangeEvent(bob, bob.getFoodLevel() - 1)));
        assertFalse(cancelled(new FoodLevelChangeEvent(bob, bob.getFoodLevel())));
    }

    // Job 31: operators pass unless op-bypass is off; the running round lifts every restriction.
    @Test
    void opBypassAndRoundLiftRestrictions() {
        run("join Alice op", "join Bob", "join Carol", "join Dave", "join Eve", "join Finn");
        assertFalse(breaks("Alice"));
        // With op-bypass off, even Alice, an operator, is refused.
        config("pre-alarm-restrictions.op-bypass", false);
        assertTrue(breaks("Alice"));
        // Once the round is active, Bob, who was refused before, may break the block.
        run("as Alice alarm team random", "alarm start");
        assertTrue(plugin.getAlarmManager().isActive());
        assertFalse(breaks("Bob"));
    }
}
