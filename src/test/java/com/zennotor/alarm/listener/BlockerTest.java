/*
 * Tests the blocker listeners that cancel portal travel, anchor, crystal and firework use, listed
 * items and actions, and item-spawn commands, each switched by a key under blocker in the config.
 * Many checks fire a Bukkit event through cancelled and read whether a listener cancelled it;
 * others run host commands and read the world, health or chat. blocker writes a key mid-test
 * without a reload, and the following checks expect it to take effect.
 */
package com.zennotor.alarm.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;
import com.zennotor.alarm.audit.AdminAbuseTest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class BlockerTest extends AlarmTestBase {

    /**
     * Sets the block first, as the server does before firing BlockPlaceEvent, then returns whether
     * the place was refused.
     */
    private boolean place(Player player, Material type) {
        Block placed = player.getWorld().getBlockAt(5, 65, 5);
        placed.setType(type); // as placed by the server
        return cancelled(new BlockPlaceEvent(placed, new ItemStack(type), player));
    }

    private void blocker(String key, Object value) {
        config("blocker." + key, value);
    }

    // Job 30: /alarm nether on blocks nether portals, /alarm end on blocks travel to the end.
    @Test
    void netherAndEndBlocked() {
        run("join Alice op", "as Alice alarm nether on", "as Alice alarm end on");
        Player alice = player("Alice");
        Location from = alice.getLocation();
        // The nether case has a portal cause and no destination; the end case is known only by its
        // destination world, with cause PLUGIN.
        assertTrue(cancelled(new PlayerPortalEvent(alice, from, null, TeleportCause.NETHER_PORTAL)));
        assertTrue(cancelled(new PlayerPortalEvent(alice, from, Bukkit.getWorld("world_the_end").getSpawnLocation(), TeleportCause.PLUGIN)));
        assertTrue(received("Alice").contains("Nether ist deaktiviert."));
        assertTrue(received("Alice").contains("End ist deaktiviert."));
        run("as Alice alarm nether off");
        assertFalse(cancelled(new PlayerPortalEvent(alice, from, null, TeleportCause.NETHER_PORTAL)));
    }

    // Issue 6 / job 30: with anchor PvP allowed the cooldown applies per player; disabled, every anchor is refused.
    @Test
    void anchorCooldownAndAnchorPvpDisabled() throws Exception {
        // Cooldown of 1 s: Alice's first anchor passes and her second is refused with 1s left,
        // while Bob has his own cooldown, so his first passes.
        blocker("anchorcooldown", 1);
        run("join Alice op", "join Bob op");
        Player alice = player("Alice");
        assertFalse(place(alice, Material.RESPAWN_ANCHOR));
        assertTrue(place(alice, Material.RESPAWN_ANCHOR));
        assertTrue(received("Alice").contains("Noch 1s Cooldown."));
        assertFalse(place(player("Bob"), Material.RESPAWN_ANCHOR));
        // No ticks pass here, so the cooldown runs on real time; sleeping 1100 ms, more than one
        // second, lets Alice place again.
        Thread.sleep(1100);
        assertFalse(place(alice, Material.RESPAWN_ANCHOR));

        // With anchor PvP disabled, Bob's anchor is refused even though his cooldown is long over.
        blocker("disableanchorpvp", true);
        assertTrue(place(player("Bob"), Material.RESPAWN_ANCHOR));
        assertTrue(received("Bob").contains("Anchor PvP ist deaktiviert."));
        blocker("disableanchorpvp", false);
        // The key diasbleanchorpvp set alone, with disableanchorpvp false, also refuses the
        // anchor.
        blocker("diasbleanchorpvp", true);
        assertTrue(place(player("Bob"), Material.RESPAWN_ANCHOR));
    }

    // Job 30: end crystals are entities put on obsidian, firework rockets are used on a block; both
    // reach the crystal cooldown, crystal PvP and firework placement switches.
    @Test
    void crystalAndFireworkUsedOnBlock() {
        run("join Bob op");
        player("Bob").getWorld().getBlockAt(5, 64, 5).setType(Material.OBSIDIAN);
        // Two uses with three crystals leave one crystal: the crystal cooldown of 60 s refuses the
        // second use.
        run("give Bob END_CRYSTAL 3", "use Bob 5 64 5", "use Bob 5 64 5");
        assertEquals(1, player("Bob").getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.END_CRYSTAL).count());
        assertTrue(received("Bob").contains("Noch 60s Cooldown."));
        blocker("disablecrystalpvp", true);
        blocker("fireworkplacementallowed", false);
        // The third crystal use is refused by crystal PvP being off; slot 1 selects the rocket
        // given after the crystals, and its use on the block is refused.
        run("use Bob 5 64 5", "give Bob FIREWORK_ROCKET", "slot Bob 1", "use Bob 5 64 5");
        assertTrue(received("Bob").contains("Crystal PvP ist deaktiviert."));
        assertTrue(received("Bob").contains("Firework-Platzierung ist deaktiviert."));
        assertEquals(Material.FIREWORK_ROCKET, player("Bob").getInventory().getItemInMainHand().getType());
    }

    // Job 30: apples, totems, firework crossbow, punch, mending, villager trading, mace, netherite.
    @Test
    void itemAndActionBlockers() {
        // The first group switches blockers on; the second turns off switches that allow an
        // action, which blocks it as well.
        for (String key : new String[] {"noopgap", "Nototems", "villagerTradingDisabled", "disableMaceDamage", "nonetherite"}) {
            blocker(key, true);
        }
        for (String key : new String[] {"fireworkCrossbowEnabled", "allow-punch", "allow-mending"}) {
            blocker(key, false);
        }
        // Otherwise the pre-round damage restriction would cancel the mace hit for another reason.
        config("pre-alarm-restrictions.prevent-damage", false);
        run("join Alice", "join Bob");
        Player alice = player("Alice");
        ItemStack punchBow = new ItemStack(Material.BOW);
        ItemMeta meta = punchBow.getItemMeta();
        meta.addEnchant(Enchantment.PUNCH, 1, true);
        punchBow.setItemMeta(meta);

        assertTrue(cancelled(new PlayerItemConsumeEvent(alice, new ItemStack(Material.ENCHANTED_GOLDEN_APPLE))));
        assertFalse(cancelled(new PlayerItemConsumeEvent(alice, new ItemStack(Material.GOLDEN_APPLE))));
        assertTrue(cancelled(new EntityResurrectEvent(alice)));
        // The crossbow counts by its Firework projectile; the punch bow counts by its enchantment
        // alone, with no projectile.
        assertTrue(cancelled(new EntityShootBowEvent(alice, new ItemStack(Material.CROSSBOW), new Firework(alice.getLocation()))));
        assertTrue(cancelled(new EntityShootBowEvent(alice, punchBow, null)));
        assertTrue(cancelled(new PlayerItemMendEvent(alice, new ItemStack(Material.DIAMOND_SWORD))));
        assertTrue(cancelled(new PlayerInteractEntityEvent(alice, new Villager(alice.getLocation()), EquipmentSlot.HAND)));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.MACE));
        // Alice hits Bob for 3 with a mace; with mace damage off, Bob keeps his full 20.0 health,
        // checked at the end.
        run("damage Alice Bob 3");

        // A netherite ingot in slot 0 of the grid is enough for the craft to be cancelled; the
        // smithing result starts as a netherite sword and must come back null.
        CraftingInventory grid = new CraftingInventory(null, 10, "Crafting");
        grid.setItem(0, new ItemStack(Material.NETHERITE_INGOT));
        InventoryView view = new InventoryView(grid, alice.getInventory(), alice);
        assertTrue(cancelled(new CraftItemEvent(view, 0, ClickType.LEFT)));
        PrepareSmithingEvent smithing = new PrepareSmithingEvent(view, new ItemStack(Material.NETHERITE_SWORD));
        Bukkit.getPluginManager().callEvent(smithing);
        assertNull(smithing.getResult());

        String text = received("Alice");
        for (String expected : new String[] {"Enchanted Golden Apples sind", "Totems sind", "Firework-Crossbow ist",
                "Punch ist", "Villager-Trading ist", "Mace-Schaden ist", "Netherite ist"}) {
            assertTrue(text.contains(expected + " deaktiviert."), expected);
        }
        assertEquals(20.0, player("Bob").getHealth());
    }

    // Job 30: item-spawn commands of non-admins are blocked and audited; those of operators and admins
    // are audited and allowed, an admin's announced to the admins.
    @Test
    void itemSpawnCommandsBlockedAndAudited() throws Exception {
        // Clears earlier audit lines so that the later checks see only this test's entries.
        AdminAbuseTest.clearAudit();
        run("join Alice op", "join Bob", "join Carol");
        player("Carol").addAttachment(plugin).setPermission("minecraftalarm.admin", true);
        run("as Bob give Bob diamond 64", "as Alice give Bob diamond 1", "as Carol give Carol tnt 2", "as Bob giveaway",
                "as Bob minecraft:give Bob diamond 64");
        // Bob, a non-admin, is refused for give and for minecraft:give, and neither line reaches
        // the server log; Alice passes as operator, and Carol's command runs and is announced to
        // Alice.
        assertTrue(received("Bob").contains("Item-Verteilungs-Commands sind nicht erlaubt!"));
        assertTrue(received("Bob").contains("§7Falls du ein Problem hast"));
        assertFalse(logged("Bob issued server command: /give Bob"));
        assertFalse(logged("Bob issued server command: /minecraft:give"));
        assertTrue(logged("Alice issued server command: /give Bob diamond 1"));
        assertTrue(received("Alice").contains("§6§lADMIN-ACTION: §eCarol §6hat Item-Command ausgeführt: §f/give Carol tnt 2"));
        // The audit is written later, so the test ticks until Bob's blocked give and both reasons
        // appear in it.
        tickUntil(() -> AdminAbuseTest.auditLogs().contains("\"event\": \"/give Bob diamond 64\"")
                && AdminAbuseTest.auditLogs().contains("\"reason\": \"ALLOWED_OP\"") && AdminAbuseTest.auditLogs().contains("\"reason\": \"LOGGED_ADMIN\""));
    }
}
