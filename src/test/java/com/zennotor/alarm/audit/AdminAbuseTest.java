/*
 * Checks the admin-abuse auditing: the adminreport subcommands, keeping a damaged audit file,
 * refusing clicks in another player's inventory and creative clicks, and the drop-rate limit and
 * watch on marked admins. All tests share one audit folder on disk, which is emptied before each
 * test. Every check on audit content polls with tickUntil, because the entries reach the files
 * later than the command or event that causes them.
 */
package com.zennotor.alarm.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AdminAbuseTest extends AlarmTestBase {

    /**
     * A relative path resolves against the working directory, so the same folder is seen by every
     * test in the run.
     */
    private static final Path AUDIT_DIR = Path.of("plugins/MinecraftAlarm/audit_logs");

    /** AuditLog writes under the working directory, which outlives a test: start each test without entries. */
    @BeforeEach
    void clearAuditLogs() throws IOException {
        clearAudit();
    }

    /**
     * Public and static so that other test classes can reset the audit folder as well. It deletes
     * the files in the folder but keeps the folder, and does nothing if the folder does not exist
     * yet.
     */
    public static void clearAudit() throws IOException {
        if (Files.isDirectory(AUDIT_DIR)) {
            // The listing is collected with toList before any delete, and try-with-resources
            // closes the directory stream afterwards.
            try (var files = Files.list(AUDIT_DIR)) {
                for (Path file : files.toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /** Everything in the audit files (written on AuditLog's own threads, so poll for it). */
    public static String auditLogs() {
        // If the folder does not exist yet, Files.list throws an IOException and the method
        // returns an empty string, so a polled contains check stays false instead of failing.
        try (var files = Files.list(AUDIT_DIR)) {
            StringBuilder all = new StringBuilder();
            for (Path file : files.toList()) {
                // The file contents are joined in listing order, which is not fixed, so callers
                // only use contains on the result.
                all.append(Files.readString(file));
            }
            return all.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Spawns a real item entity at the player and fires a PlayerDropItemEvent for it through the
     * plugin manager, so the plugin's listeners handle it. Returns true when a listener cancelled
     * the drop, which means the drop was refused.
     */
    private boolean drop(Player player, Material type) {
        Item item = player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(type));
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, item);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    // Job 33: /adminreport mark, check, report, log, unmark and today, written to the audit JSON files.
    @Test
    void adminReportCommands() throws Exception {
        // Bob is not op, so his today is refused. Zed never joined, so marking Zed gives the
        // offline answer.
        run("join Alice op", "join Bob", "as Bob adminreport today", "as Alice adminreport mark Bob fly hack",
                "as Alice adminreport check Bob", "as Alice adminreport report Bob gave items", "as Alice adminreport mark Zed");
        assertTrue(received("Bob").contains("No permission."));
        assertTrue(received("Alice").contains("Bob §cist MARKIERT als verdächtig."));
        assertTrue(received("Alice").contains("ADMIN-REPORT: §eAlice §6meldet §eBob §6wegen: §fgave items"));
        assertTrue(received("Alice").contains("Spieler nicht online."));
        // Waits until the report appears in the audit JSON before the next commands read the log.
        tickUntil(() -> auditLogs().contains("\"reason\": \"gave items\""));

        // log shows the report as a SUSPICIOUS_ITEM entry by Alice. After unmark, check reports no
        // suspicion.
        run("as Alice adminreport log Bob", "as Alice adminreport unmark Bob", "as Alice adminreport check Bob",
                "as Alice adminreport today");
        String alice = received("Alice");
        assertTrue(alice.contains("SUSPICIOUS_ITEM §7-> §eAlice §7(ABUSE_REPORT) §cgave items"));
        assertTrue(alice.contains("Bob §ahat keinen Verdacht."));
        assertTrue(alice.contains("Heutige verdächtige Aktivitäten"));
    }

    // Job 33: a damaged audit file of today is kept aside, not overwritten by the next entry
    @Test
    void damagedAuditFileKept() throws Exception {
        Files.createDirectories(AUDIT_DIR);
        // Writes today's audit file, named with the ISO date from LocalDate.now(), as a JSON array
        // that is cut off and never closed.
        Files.writeString(AUDIT_DIR.resolve("audit_" + LocalDate.now() + ".json"), "[{\"actor\": \"OldAdmin\"");
        run("join Alice op", "join Bob", "as Alice adminreport report Bob gave items");
        tickUntil(() -> auditLogs().contains("\"reason\": \"gave items\""));
        // OldAdmin is still found in some file of the folder after the new entry was written, so
        // the damaged content was kept and not replaced.
        assertTrue(auditLogs().contains("OldAdmin"));
    }

    // Job 33: an admin may not click in another player's inventory, nor creative-click outside creative.
    @Test
    void foreignInventoryAndCreativeClicksBlocked() throws Exception {
        run("join Alice op", "join Bob");
        Player alice = player("Alice");
        // In a player inventory, slot 9 is the first main slot above the hotbar (slots 0 to 8).
        player("Bob").getInventory().setItem(9, new ItemStack(Material.DIAMOND));
        alice.openInventory(player("Bob").getInventory());
        run("click Alice 9");
        assertTrue(received("Alice").contains("Du kannst Inventare von anderen Spielern nicht direkt manipulieren."));
        // The diamond is still in slot 9, so the click did not move it.
        assertEquals(new ItemStack(Material.DIAMOND), player("Bob").getInventory().getItem(9));

        // Alice holds a full stack on the cursor and is never put into creative mode before she
        // fires a CREATIVE click into a plain 27-slot chest.
        alice.setItemOnCursor(new ItemStack(Material.DIAMOND, 64));
        alice.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(alice.getOpenInventory(), 0, ClickType.CREATIVE));
        assertTrue(received("Alice").contains("Creative-Mode Clicks sind nicht erlaubt!"));
        tickUntil(() -> auditLogs().contains("INVENTORY_CLICK_DENIED") && auditLogs().contains("CREATIVE_CLICK_BLOCKED"));
    }

    // Job 33: more than 10 drops a minute by an admin are refused; a marked admin's valuable drop is announced.
    @Test
    void adminDropsWatched() throws Exception {
        run("join Alice op", "join Bob", "join Carol op", "as Alice adminreport mark Carol test");
        // The first ten drops within the minute pass. The eleventh is cancelled, so the limit is
        // more than ten drops per minute.
        for (int i = 0; i < 10; i++) {
            assertFalse(drop(player("Alice"), Material.DIRT));
        }
        assertTrue(drop(player("Alice"), Material.DIRT));
        assertTrue(received("Alice").contains("Tu deine Items nicht so schnell hintereinander weg!"));
        // Carol was marked at the start. Her diamond drop goes through but is announced to the
        // other admin, Alice.
        assertFalse(drop(player("Carol"), Material.DIAMOND));
        assertTrue(received("Alice").contains("AUDIT: §eCarol §6dropp verdächtiges Item: §eDIAMOND x1"));
        tickUntil(() -> auditLogs().contains("DROP_RATE_EXCEEDED") && auditLogs().contains("Admin dropp wertvolles Item: DIAMOND"));
    }
}
