/*
 * Checks carrying. Sneaking with an empty hand and right-clicking an animal or block turns it into
 * a held item, and right-clicking a block or placing the item brings it back. The tests also cover
 * the refusals, the cooldown, slowness, and setting the animal down on a slot switch. Each test
 * except the last starts through carryOn, which enables premium and the carry settings, reloads
 * the plugin and joins Alice. The tests then fire Bukkit events by hand through the plugin manager
 * and read the cancelled flag and the world afterwards. The last test skips premium and expects
 * carry to be off.
 */
package com.zennotor.alarm.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class CarryTest extends AlarmTestBase {

    /**
     * Set by carryOn, or directly in carryOffWithoutPremium. JUnit creates a new test instance for
     * each test method, so these fields are not shared between tests.
     */
    private World world;
    private Player alice;

    /** Premium and carry.enabled (with the given cooldown), Alice sneaking with an empty hand. */
    private void carryOn(int cooldownSeconds) throws Exception {
        premium();
        config("carry.enabled", true);
        config("carry.cooldown-seconds", cooldownSeconds);
        // The reload makes the carry settings take effect before Alice joins.
        plugin.reloadPlugin();
        run("join Alice op");
        alice = player("Alice");
        alice.setSneaking(true);
        world = Bukkit.getWorld("world");
    }

    /**
     * Returns the same event after all listeners ran, so the caller can check isCancelled.
     */
    private <T extends Event> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private Entity pickUpPig() {
        // The pig is spawned at the centre of block (2, 65, 2). The interaction must be cancelled
        // so that nothing else handles the click.
        Entity pig = world.spawnEntity(new Location(world, 2.5, 65, 2.5), EntityType.PIG);
        assertTrue(fire(new PlayerInteractEntityEvent(alice, pig, EquipmentSlot.HAND)).isCancelled());
        return pig;
    }

    private PlayerInteractEvent rightClick(Block block) {
        // Passes whatever is in the main hand as the used item: an empty hand picks up, and a
        // carried item puts down.
        return fire(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, alice.getInventory().getItemInMainHand(),
                block, BlockFace.UP, EquipmentSlot.HAND));
    }

    private long pigs() {
        return world.getEntities().stream().filter(e -> e.getType() == EntityType.PIG).count();
    }

    // Job 28: sneak + right-click an animal picks it up as an item; right-click a block puts it down.
    @Test
    void carryPickUpAndPutDown() throws Exception {
        carryOn(0);
        Entity pig = pickUpPig();
        // isValid is false once the pig entity has been removed from the world.
        assertFalse(pig.isValid());
        assertEquals(Material.NAME_TAG, alice.getInventory().getItemInMainHand().getType());
        assertTrue(received("Alice").contains("Du traegst jetzt: §fPIG"));

        // Clicking the top face of block (6, 64, 6) puts the pig at the centre of the block above
        // it, (6.5, 65, 6.5), and empties the hand.
        assertTrue(rightClick(world.getBlockAt(6, 64, 6)).isCancelled());
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());
        Entity placed = world.getEntities().stream().filter(e -> e.getType() == EntityType.PIG).findFirst().orElseThrow();
        assertEquals(new Location(world, 6.5, 65, 6.5), placed.getLocation());
        assertTrue(received("Alice").contains("Du hast abgesetzt: §fPIG"));
    }

    // Job 28: a block is carried with its contents and placed back with them.
    @Test
    void carryBlockKeepsContents() throws Exception {
        carryOn(0);
        Block chest = world.getBlockAt(3, 65, 3);
        chest.setType(Material.CHEST);
        ((Container) chest.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 4));

        // Picking up the chest removes the block and leaves a CHEST item in the hand.
        assertTrue(rightClick(chest).isCancelled());
        assertEquals(Material.AIR, chest.getType());
        ItemStack carried = alice.getInventory().getItemInMainHand();
        assertEquals(Material.CHEST, carried.getType());

        Block target = world.getBlockAt(8, 65, 8);
        target.setType(Material.CHEST); // the server has placed the block from the item
        // The place event must not be cancelled. The carried items then come back into slot 0 of
        // the new chest.
        assertFalse(fire(new BlockPlaceEvent(target, carried, alice)).isCancelled());
        assertEquals(new ItemStack(Material.DIAMOND, 4), ((Container) target.getState()).getInventory().getItem(0));
    }

    // Job 28: refusals: cooldown after a pick-up, blacklisted block, too heavy.
    @Test
    void carryRefusals() throws Exception {
        // A three-second cooldown starts at the pick-up, so the put-down right after is refused.
        // The pig stays carried, and no pig exists in the world.
        carryOn(3);
        pickUpPig();
        rightClick(world.getBlockAt(6, 64, 6));
        assertEquals(0, pigs());
        assertTrue(received("Alice").contains("Warte noch §f3s"));

        // Empties the hand, because a block can only be picked up with an empty hand.
        alice.getInventory().setItemInMainHand(null);
        plugin.getCarryManager().shutdown(); // clears the cooldown
        Block bedrock = world.getBlockAt(4, 65, 4);
        bedrock.setType(Material.BEDROCK);
        rightClick(bedrock);
        assertEquals(Material.BEDROCK, bedrock.getType());
        assertTrue(received("Alice").contains("Das kannst du nicht tragen."));
        Block torch = world.getBlockAt(4, 66, 4);
        torch.setType(Material.WALL_TORCH);
        // The wall torch is refused without any message being checked. It stays in place and the
        // hand stays empty.
        rightClick(torch);
        assertEquals(Material.WALL_TORCH, torch.getType());
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());

        // Only the carry manager is reloaded to read max-weight 7. The grass block below is then
        // refused as too heavy and stays in place.
        config("carry.max-weight", 7);
        plugin.getCarryManager().reload();
        rightClick(world.getBlockAt(4, 64, 4));
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(4, 64, 4).getType());
        assertTrue(received("Alice").contains("Zu schwer. Maximal erlaubt: §f7"));
    }

    // Job 28: slowness while carrying, off-hand swap and hits refused, slot switch sets the animal down.
    @Test
    void carryReleaseOffhandAndCombat() throws Exception {
        carryOn(0);
        run("join Bob");
        pickUpPig();
        ItemStack carried = alice.getInventory().getItemInMainHand();
        // The carried item is offered for the off hand, and the swap is cancelled.
        assertTrue(fire(new PlayerSwapHandItemsEvent(alice, null, carried)).isCancelled());
        // A hit while carrying is refused with the "Kein Combat" message.
        run("damage Alice Bob 2");
        assertTrue(received("Alice").contains("Kein Combat"));
        // After 20 ticks Alice has a slowness effect.
        host.tick(20);
        assertTrue(alice.getActivePotionEffects().stream().anyMatch(e -> e.getType() == PotionEffectType.SLOWNESS));

        // Switching from slot 0 to slot 1 sets the pig down in the world and clears slot 0.
        fire(new PlayerItemHeldEvent(alice, 0, 1));
        assertEquals(1, pigs());
        assertEquals(null, alice.getInventory().getItem(0));
    }

    // Job 28 without premium: the pick-up answers with carry's own "deaktiviert" text.
    @Test
    void carryOffWithoutPremium() {
        // Without premium() and with no carry config, the pick-up leaves the pig in the world and
        // answers with carry's own message.
        run("join Alice op");
        alice = player("Alice");
        alice.setSneaking(true);
        world = Bukkit.getWorld("world");
        Entity pig = world.spawnEntity(new Location(world, 2.5, 65, 2.5), EntityType.PIG);
        fire(new PlayerInteractEntityEvent(alice, pig, EquipmentSlot.HAND));
        assertTrue(pig.isValid());
        assertTrue(received("Alice").contains("Carry ist aktuell deaktiviert."));
    }
}
