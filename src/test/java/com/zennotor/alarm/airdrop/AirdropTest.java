/*
 * Drives airdrop features end to end through console commands, simulated clicks and ticks on a
 * running server. It then inspects the AirdropManager's active list, the chest blocks, their
 * inventories and what players saw. Each test sets up teams with DeathTest.TEAMS or a joined
 * operator, may edit config or loot.yml and reload, and relies on ticks to let scheduled spawns,
 * despawns and hologram updates run.
 */
package com.zennotor.alarm.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.death.DeathTest;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class AirdropTest extends AlarmTestBase {

    /**
     * Queried anew on every call, so assertions see the manager's state after the latest ticks.
     */
    private List<AirdropManager.SpawnedAirdropInfo> active() {
        return plugin.getAirdropManager().listActiveAirdrops();
    }

    private Block chest() {
        // Needs at least one active airdrop; getFirst throws on an empty list and fails the test
        // there.
        return active().getFirst().location().getBlock();
    }

    private Inventory chestInventory() {
        return ((Chest) chest().getState()).getInventory();
    }

    private List<String> holograms() {
        // Counts only armor stands with a custom name. Names are serialised to legacy section
        // codes and stripped of colour, so tests compare plain text such as Despawn in: 60s.
        return player("Alice").getWorld().getEntities().stream().filter(e -> e instanceof ArmorStand && e.customName() != null)
                .map(e -> ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(e.customName()))).toList();
    }

    // Job 23: /alarm airdrop spawn during a round fills a chest from loot.yml; the first finder is
    // announced once; the emptied chest is removed
    @Test
    void airdropFromLootAndFirstFinder() throws Exception {
        // DIAMOND with min and max 2 and chance 1.0 always yields two diamonds, and STICK with
        // chance 0.0 never appears, which is why slot 1 must be empty.
        Files.writeString(plugin.getDataFolder().toPath().resolve("loot.yml"),
                "airdrop-loot:\n  - material: DIAMOND\n    min: 2\n    max: 2\n    chance: 1.0\n"
                + "  - material: STICK\n    chance: 0.0\n");
        plugin.getAirdropManager().reload();
        run(DeathTest.TEAMS);
        // A spawn before alarm start must fail, so only the spawn after start succeeds.
        run("alarm airdrop spawn");
        assertTrue(logged("Airdrop konnte nicht gespawnt werden."));
        run("alarm start", "alarm airdrop spawn");
        assertTrue(logged("Airdrop wurde gespawnt."));
        Block block = chest();
        Inventory loot = chestInventory();
        assertEquals(Material.DIAMOND, loot.getItem(0).getType());
        assertEquals(2, loot.getItem(0).getAmount());
        assertNull(loot.getItem(1));
        player("Alice").openInventory(loot);
        player("Dave").openInventory(loot);
        String finder = "Alice hat den Airdrop zuerst gefunden!";
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences
        // exactly: two openers, one announcement.
        assertEquals(1, seen("Eve").split(finder, -1).length - 1);
        loot.clear();
        // One tick after both viewers close the emptied chest, it is gone from the active list and
        // its block is AIR.
        run("close Alice", "close Dave", "tick 1");
        assertTrue(active().isEmpty());
        assertEquals(Material.AIR, block.getType());
    }

    // Job 23: an airdrop despawns after its time, its hologram counting down
    @Test
    void despawnWithHologram() {
        // One minute is 1200 ticks at 20 per second; after the first tick the hologram may read 59
        // or 60 seconds.
        config("airdrop.despawn-minutes", 1);
        plugin.getAirdropManager().reload();
        run(DeathTest.TEAMS);
        run("alarm start", "alarm airdrop spawn", "tick 1");
        Block block = chest();
        assertTrue(holograms().stream().anyMatch(n -> n.matches("Despawn in: (59|60)s")));
        run("tick 1200");
        assertTrue(active().isEmpty());
        assertEquals(Material.AIR, block.getType());
        assertTrue(holograms().isEmpty());
        // also when no one is near: the hologram's chunk is unloaded at the despawn
        run("alarm airdrop spawn", "tick 1");
        block = chest();
        // Shifting by 4 turns block coordinates into chunk coordinates, for example x 37 gives
        // chunk 2.
        block.getWorld().unloadChunk(block.getX() >> 4, block.getZ() >> 4);
        run("tick 1200");
        assertTrue(holograms().isEmpty());
    }

    // Job 23 (premium): with airdrop.enabled an airdrop falls every auto-interval-minutes
    @Test
    void timedAirdrops() throws Exception {
        // premium() sets the licence flags first; reloadPlugin then picks up both config values.
        premium();
        config("airdrop.enabled", true);
        config("airdrop.auto-interval-minutes", 1);
        plugin.reloadPlugin();
        run(DeathTest.TEAMS);
        // With a one-minute interval, nothing exists 1199 ticks after start and exactly one
        // airdrop exists at tick 1200.
        run("alarm start", "tick 1199");
        assertTrue(active().isEmpty());
        run("tick 1");
        assertEquals(1, active().size());
        assertTrue(seen("Eve").contains("Airdrop bei X:"));
    }

    // Job 24: airdrop GUI: items, settings (base block), spawn, active list (teleport, delete), history respawn
    @Test
    void airdropGui() {
        run("join Alice op", "give Alice DIAMOND 5", "as Alice alarm airdrop",
                "click Alice 20", "click Alice 81", "click Alice 0", "click Alice 50", "click Alice 23", "click Alice 50", "tick 1");
        assertTrue(seen("Alice").contains("Airdrop wurde erfolgreich gespawnt."));
        assertEquals(5, chestInventory().getItem(0).getAmount());
        // The base block setting shows as IRON_BLOCK directly under the chest.
        assertEquals(Material.IRON_BLOCK, chest().getRelative(0, -1, 0).getType());
        run("as Alice alarm airdrop", "click Alice 24", "click Alice 10");
        assertTrue(seen("Alice").contains("Du wurdest zum Airdrop teleportiert."));
        // The teleport lands at the chest block's corner plus 0.5,1,0.5, centred on top of the
        // chest.
        assertEquals(chest().getLocation().add(0.5, 1, 0.5), player("Alice").getLocation());
        Block block = chest();
        run("as Alice alarm airdrop", "click Alice 24", "click Alice 10 right", "click Alice 11");
        assertTrue(seen("Alice").contains("Airdrop wurde gelöscht."));
        assertEquals(Material.AIR, block.getType());
        assertEquals(Material.AIR, block.getRelative(0, -1, 0).getType());
        run("close Alice", "as Alice alarm airdrop", "click Alice 28", "tick 1");
        assertTrue(seen("Alice").contains("Airdrop erneut gespawnt."));
        assertEquals(Material.DIAMOND, chestInventory().getItem(0).getType());
    }

    // Job 24: GUI settings reach the spawned airdrop: hologram off, nether, despawn +1 minute
    @Test
    void guiSettings() {
        run("join Alice op", "give Alice DIAMOND 1", "as Alice alarm airdrop", "click Alice 20", "click Alice 81", "click Alice 0",
                "click Alice 50", "click Alice 14", "click Alice 16", "click Alice 25 right", "click Alice 50", "tick 1");
        AirdropManager.SpawnedAirdropInfo info = active().getFirst();
        assertEquals("world_nether", info.location().getWorld().getName());
        // Remaining time above 20 minutes is the check that the despawn change reached the
        // airdrop.
        assertTrue(info.remainingSeconds() > 20 * 60);
        assertTrue(info.location().getWorld().getEntities().stream().noneMatch(e -> e instanceof ArmorStand));
    }

    // Job 24: the items view refuses an empty grid and gives the grid's items back once on
    // cancel and on back
    @Test
    void guiItemsRefusedAndReturned() {
        run("join Alice op", "give Alice DIAMOND 5", "as Alice alarm airdrop", "click Alice 20", "click Alice 50");
        assertTrue(seen("Alice").contains("Bitte lege zuerst mindestens ein Item ein."));
        run("click Alice 81", "click Alice 0", "click Alice 49");
        assertEquals(5, player("Alice").getInventory().getItem(0).getAmount());
        assertNull(player("Alice").getOpenInventory());
        run("as Alice alarm airdrop", "click Alice 20", "click Alice 81", "click Alice 0", "click Alice 45", "close Alice");
        // Still 5, not 10, so the grid items came back exactly once despite both back and close.
        assertEquals(5, player("Alice").getInventory().getItem(0).getAmount());
    }

    // Job 24: items held for the settings view come back when the spawn menu is reopened after
    // closing it, and after a failed spawn
    @Test
    void guiHeldItemsReturned() {
        run("join Alice op", "give Alice DIAMOND 5", "as Alice alarm airdrop", "click Alice 20", "click Alice 81",
                "click Alice 0", "click Alice 50", "click Alice 49", "as Alice alarm airdrop", "click Alice 20");
        assertEquals(5, player("Alice").getInventory().getItem(0).getAmount());
        config("airdrop.worlds.overworld", "nowhere");
        // An unknown overworld name makes the spawn fail, yet the held diamonds must still come
        // back.
        run("click Alice 81", "click Alice 0", "click Alice 50", "click Alice 50", "tick 1");
        assertTrue(seen("Alice").contains("Airdrop konnte nicht gespawnt werden."));
        assertEquals(5, player("Alice").getInventory().getItem(0).getAmount());
    }

    // Job 24: items placed while a spawn still searches its position stay for the next spawn
    @Test
    void guiItemsPlacedDuringSpawn() {
        run("join Alice op", "give Alice DIAMOND 5", "give Alice EMERALD 3", "as Alice alarm airdrop", "click Alice 20",
                "click Alice 81", "click Alice 0", "click Alice 50", "click Alice 50", "as Alice alarm airdrop", "click Alice 20",
                "click Alice 82", "click Alice 0", "click Alice 50", "tick 1", "click Alice 50", "tick 1");
        // Two active airdrops show that items placed while the first spawn was pending fed a
        // second spawn.
        assertEquals(2, active().size());
    }
}
