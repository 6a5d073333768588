package com.zennotor.alarm.listener;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.audit.AuditLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * AdminAbuseProtectListener
 * 
 * Schützt gegen:
 * - Direktes Manipulieren von Spieler-Inventaren durch Admins
 * - Creative-Mode Clicks außerhalb des Creative-Modus
 * - Übermäßige oder verdächtige Item-Drops von Admins
 */
public class AdminAbuseProtectListener implements Listener {

    private final MinecraftAlarm plugin;

    // Tracking für verdächtige Spieler
    private final Set<UUID> suspiciousPlayers = new HashSet<>();
    /**
     * The per-minute drop counters are held only in memory, keyed by UUID, so they reset on
     * restart.
     */
    private final Map<UUID, Long> dropWindowStart = new HashMap<>();
    private final Map<UUID, Integer> dropsPerMinute = new HashMap<>();

    public AdminAbuseProtectListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * Überwacht Inventory-Interaktionen.
     * Blockiert:
     * - Admins, die Inventare anderer Spieler direkt manipulieren
     * - Creative-Mode Clicks
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent e) {
        // Only players are checked; other clickers, if any, pass through.
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();

        // 1) Ignoriere Klicks außerhalb des Fensters
        if (e.getRawSlot() < 0) {
            return;  // Kein Slot betroffen
        }

        // 2) Crafting ist normale Gameplay-Funktion → Ignoriere vollständig
        if (e.getInventory() instanceof CraftingInventory) {
            // A player's own inventory view has a crafting top, so clicks there end here and never
            // reach the checks below.
            return;
        }

        // 3) Ignoriere Creative Mode
        if (p.getGameMode() == GameMode.CREATIVE) {
            // Creative players return here, so the creative-click check in step 5 only ever runs
            // for players outside creative mode.
            return;
        }

        // 4) Nur für Admins - fremde Spieler-Inventare dürfen nicht manipuliert werden
        if (p.hasPermission("minecraftalarm.admin")) {
            Inventory inv = e.getInventory();
            // This matches on the type name, so every type whose name contains "PLAYER" is treated
            // as a player inventory.
            String invType = inv.getType().toString();
            
            // Wenn es ein Spieler-Inventar ist und nicht das eigene
            if (invType.contains("PLAYER") && !e.getInventory().equals(p.getInventory())) {
                e.setCancelled(true);
                p.sendMessage("§c§lADMIN-SCHUTZ: §cDu kannst Inventare von anderen Spielern nicht direkt manipulieren.");
                // The target is not resolved here, so the entry always records "UNKNOWN" and an
                // amount of 1.
                AuditLog.logInventoryManipulation(
                    p.getName(),
                    p.getUniqueId().toString(),
                    "UNKNOWN",
                    1,
                    "INVENTORY_CLICK_DENIED",
                    "Versuchte, fremdes Inventory zu manipulieren"
                );
                return;
            }
        }

        // 5) Blockiere Creative-Mode Clicks
        if (e.getClick().toString().contains("CREATIVE")) {
            // Außerhalb des Creative-Modus ist ein Creative-Click verdächtig
            e.setCancelled(true);
            // The click is already cancelled. The log entry and the message appear only when the
            // cursor holds a non-air item.
            ItemStack item = e.getCursor();
            if (item != null && !item.getType().isAir()) {
                AuditLog.logInventoryManipulation(
                    p.getName(),
                    p.getUniqueId().toString(),
                    item.getType().toString(),
                    item.getAmount(),
                    "CREATIVE_CLICK_BLOCKED",
                    "Versuchter Creative-Mode Click zum Item-Klonen"
                );
                p.sendMessage("§c§lADMIN-SCHUTZ: §cCreative-Mode Clicks sind nicht erlaubt!");
            }
            return;
        }
    }

    /**
     * Überwacht Item-Drop Events von Admins für verdächtige Muster
     * - Große Anzahl Items in kurzer Zeit
     * - Drops von wertvollen Items
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
        public void onPlayerDropItem(PlayerDropItemEvent e) {
        Player p = e.getPlayer();

        // Non-admins are neither counted nor logged.
        if (!p.hasPermission("minecraftalarm.admin")) {
            return; // Nur für Admins überwachen
        }

        ItemStack item = e.getItemDrop().getItemStack();
        UUID playerId = p.getUniqueId();

        // Verfolge Drops pro Minute
        long currentTime = System.currentTimeMillis() / 1000;
        // The first drop starts the window for this player.
        if (!dropWindowStart.containsKey(playerId)) {
            dropWindowStart.put(playerId, currentTime);
        }

        // This is a fixed window, not a sliding one. It starts at the window's first drop and
        // resets on the first drop 60 seconds or more later. Example: drops 1–10 between t=0 and
        // t=20 pass, drop 11 at t=30 is cancelled, and a drop at t=60 starts over at 1.
        long secondsSinceWindowStart = currentTime - dropWindowStart.get(playerId);

        if (secondsSinceWindowStart >= 60) {
            // Neue Minute, Reset
            dropsPerMinute.put(playerId, 0);
            dropWindowStart.put(playerId, currentTime);
        }

        int drops = dropsPerMinute.getOrDefault(playerId, 0) + 1;
        dropsPerMinute.put(playerId, drops);

        // Cancelled drops still raise the counter, so every further drop in the same window is
        // cancelled too.
        if (drops > 10) {
            // Zu viele Drops in zu kurzer Zeit
            e.setCancelled(true);
            AuditLog.logInventoryManipulation(
                p.getName(),
                playerId.toString(),
                item.getType().toString(),
                item.getAmount(),
                "DROP_RATE_EXCEEDED",
                "Übermäßige Item-Drops in kurzer Zeit: " + drops + "/Minute"
            );
            p.sendMessage("§c§lADMIN-SCHUTZ: §cTu deine Items nicht so schnell hintereinander weg!");
            return;
        }

        // Überwache wertvolle Items die verdächtig sein könnten
        if (isValuableItem(item)) {
            // Valuable drops are always logged; the chat broadcast to admins happens only for
            // players marked suspicious.
            AuditLog.logSuspiciousItemActivity(
                p.getName(),
                playerId.toString(),
                "ITEM_DROP",
                p.getName(),
                playerId.toString(),
                item.getType() + " x" + item.getAmount(),
                p.getLocation().toString(),
                "Admin dropp wertvolles Item: " + item.getType()
            );

            // Für verdächtige Spieler - stärkere Benachrichtigung
            if (isSuspicious(p)) {
                notifyAdmins(
                    "§6§lAUDIT: §e" + p.getName() + 
                    " §6dropp verdächtiges Item: §e" + item.getType() + " x" + item.getAmount()
                );
            }
        }
    }

    /**
     * Prüft ob ein Item wertvoll ist (Diamant, Enchanted, etc.)
     */
    private boolean isValuableItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        // Matching is by substring of the material name, so for example GOLDEN_APPLE,
        // DIAMOND_SWORD and PLAYER_HEAD all count.
        Material type = item.getType();

        // Wertvolle Item-Typen
        return type.toString().contains("DIAMOND") ||
               type.toString().contains("NETHERITE") ||
               type.toString().contains("ENCHANTED") ||
               type.toString().contains("APPLE") ||
               type.toString().contains("HEAD") ||
               (item.hasItemMeta() && item.getItemMeta().hasEnchants());
    }

    /**
     * Prüft ob ein Spieler verdächtig ist
     */
    private boolean isSuspicious(Player p) {
        return suspiciousPlayers.contains(p.getUniqueId());
    }

    /**
     * Markiert einen Spieler als verdächtig (manuell)
     */
    public void markSuspicious(Player p, String reason) {
        // The set is in memory only, so marks are lost on restart. Marking an already marked
        // player logs and notifies again.
        suspiciousPlayers.add(p.getUniqueId());
        AuditLog.logSuspiciousItemActivity(
            "SYSTEM",
            "SYSTEM",
            "PLAYER_MARKED",
            p.getName(),
            p.getUniqueId().toString(),
            "",
            "SYSTEM",
            "Spieler unter Beobachtung: " + reason
        );
        notifyAdmins("§6§lAUDIT: §e" + p.getName() + " §6ist jetzt unter Verdacht. Grund: §e" + reason);
    }

    /**
     * Entfernt einen Spieler von der Verdächtiging
     */
    public void removeSuspicion(Player p) {
        suspiciousPlayers.remove(p.getUniqueId());
        AuditLog.logSuspiciousItemActivity(
            "SYSTEM",
            "SYSTEM",
            "PLAYER_CLEARED",
            p.getName(),
            p.getUniqueId().toString(),
            "",
            "SYSTEM",
            "Verdacht aufgehoben"
        );
        notifyAdmins("§6§lAUDIT: §e" + p.getName() + " §6wurde freigespielt.");
    }

    /**
     * Prüft ob ein Spieler verdächtig ist
     */
    public boolean isSuspicious(String playerName) {
        // Only online players are found by name, so an offline player returns false even when
        // marked.
        Player p = Bukkit.getPlayer(playerName);
        if (p == null) return false;
        return suspiciousPlayers.contains(p.getUniqueId());
    }

    /**
     * Informiert alle Admins über verdächtige Aktivität
     */
    private void notifyAdmins(String msg) {
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("minecraftalarm.admin")) {
                admin.sendMessage(msg);
            }
        }
        // Only the § sign is removed and the code letter stays, so "§6§lAUDIT" is logged as
        // "6lAUDIT".
        Bukkit.getLogger().info(msg.replace("§", ""));
    }
}
