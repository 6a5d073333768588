/*
 * Tests graves: with premium and graves switched on, a death puts the drops into a chest under a
 * hologram that only the owner may open unless access is widened, and the grave expires after its
 * TTL. gravesOn must run before graveOfBob, because it turns graves on, reloads the plug-in and
 * joins the players. world, holograms and dropped read Alice's world for the checks.
 */
package com.zennotor.alarm.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.lang.reflect.Field;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class GraveTest extends AlarmTestBase {

    private World world() {
        return player("Alice").getWorld();
    }

    /**
     * Fires a right click on the block's top face and returns whether a listener cancelled it,
     * which is how refused access shows.
     */
    private boolean rightClick(String name, Block block) {
        return cancelled(new PlayerInteractEvent(player(name), Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND));
    }

    /**
     * Collects the custom names of armour stands with colour codes stripped, so a hologram's text
     * can be compared as plain words.
     */
    private List<String> holograms() {
        return world().getEntities().stream().filter(e -> e instanceof ArmorStand && e.customName() != null)
                .map(e -> ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(e.customName()))).toList();
    }

    /**
     * Counts item entities, not items: Bob's three diamonds dropped as one stack count as 1.
     */
    private long dropped(Material type) {
        return world().getEntities().stream().filter(e -> e instanceof Item i && i.getItemStack().getType() == type).count();
    }

    /** Bob dies holding three diamonds; returns the grave chest. */
    private Block graveOfBob() {
        run("give Bob DIAMOND 3", "kill Bob", "respawn Bob");
        Grave grave = plugin.getGraveManager().getGravesByPlayer(player("Bob").getUniqueId()).getFirst();
        return grave.getChestLocation().getBlock();
    }

    private void gravesOn() throws Exception {
        premium();
        config("graves.enabled", true);
        // Pre-alarm block-break restriction is switched off so that a cancelled break comes from
        // the grave itself.
        config("pre-alarm-restrictions.block-break", false);
        plugin.reloadPlugin();
        run("join Alice op", "join Bob", "join Dave");
    }

    // Job 21 (premium): a death leaves a grave chest with hologram; the owner opens and empties it,
    // others are refused and cannot break it
    @Test
    void graveOnDeath() throws Exception {
        gravesOn();
        Block chest = graveOfBob();
        assertEquals(Material.CHEST, chest.getType());
        assertEquals(0, dropped(Material.DIAMOND));
        assertTrue(holograms().contains("Grab von Bob"));
        assertTrue(rightClick("Dave", chest));
        assertTrue(seen("Dave").contains("Du hast keinen Zugriff auf diesen Grabstein!"));
        assertTrue(cancelled(new BlockBreakEvent(chest, player("Dave"))));
        assertTrue(seen("Dave").contains("Dieser Grabstein kann nicht abgebaut werden!"));
        rightClick("Bob", chest);
        // Bob opens the grave, takes slot 0 and closes it; an emptied grave leaves air and no
        // hologram.
        run("inv Bob", "click Bob 0", "close Bob");
        assertTrue(output.contains("  0: DIAMOND x3"));
        assertEquals(Material.DIAMOND, player("Bob").getInventory().getItem(0).getType());
        assertEquals(Material.AIR, chest.getType());
        assertTrue(holograms().isEmpty());
        // The grave takes the items; the experience still drops
        PlayerDeathEvent death = new PlayerDeathEvent(player("Dave"), List.of(new ItemStack(Material.DIAMOND)), 7, null);
        // Calling the event directly lets the test read its drop list and experience afterwards.
        Bukkit.getPluginManager().callEvent(death);
        assertTrue(death.getDrops().isEmpty());
        assertEquals(7, death.getDroppedExp());
    }

    // Job 21: /alarm graves settings and refusals; access "all" with interaction 0 drops the loot;
    // a grave past its TTL is removed and its loot dropped
    @Test
    void graveSettingsAndExpiry() throws Exception {
        // Before gravesOn, graves are off and premium is inactive, so info gives the refusal.
        run("alarm graves info");
        assertTrue(output.stream().anyMatch(l -> l.contains("Graves ist in der Config deaktiviert oder benötigt Premium.")));
        gravesOn();
        // ttl -1 and interaction 3 are refused, and the console's replies land in the log; access
        // all and interaction 0 are kept.
        run("alarm graves ttl -1", "alarm graves interaction 3", "alarm graves access all", "alarm graves interaction 0");
        assertTrue(logged("Negative Werte sind nicht erlaubt."));
        assertTrue(logged("Bitte wählen Sie 0, 1 oder 2."));
        Block chest = graveOfBob();
        // With access all, Dave may use the grave, and interaction 0 drops its loot as one diamond
        // stack.
        rightClick("Dave", chest);
        assertTrue(seen("Dave").contains("Loot wurde gedroppt!"));
        assertEquals(1, dropped(Material.DIAMOND));
        run("alarm graves ttl 1", "alarm graves interaction 1");
        Grave grave = plugin.getGraveManager().getGraveByChest(graveOfBob().getLocation());
        // createdAt is private, so reflection moves it 61,000 ms into the past, beyond the TTL of
        // 1 just set, with no waiting.
        Field created = Grave.class.getDeclaredField("createdAt");
        created.setAccessible(true);
        created.setLong(grave, System.currentTimeMillis() - 61_000);
        // Twenty ticks let the expiry check run; the dropped stack joins the first one, making two
        // item entities.
        run("tick 20");
        assertTrue(plugin.getGraveManager().getActiveGraves().isEmpty());
        assertEquals(2, dropped(Material.DIAMOND));
    }
}
