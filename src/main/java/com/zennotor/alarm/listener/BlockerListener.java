/*
 * Cancels the gameplay actions that flags under "blocker." switch off: enchanted golden apples,
 * nether and end travel, player totems, firework use on blocks and firework crossbow shots, end
 * crystals and respawn anchors, punch bows, mending, villager trading, mace hits, and netherite
 * crafting and smithing. Each handler reads its flags from the plugin config when the event fires.
 * Crystal and anchor placements that are still allowed go through a per-player cooldown kept in
 * two in-memory maps. Item-distribution commands are logged for operators, blocked and logged for
 * players without the admin permission, and logged and announced to online admins for everyone
 * else. Most blocked actions are reported through NotificationUtil under "warnings".
 */
package com.zennotor.alarm.listener;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.audit.AuditLog;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

public class BlockerListener implements Listener {

    private final MinecraftAlarm plugin;

    /**
     * Each map holds the epoch milliseconds until which that player's next placement is refused,
     * not the time of the last placement. Entries are never removed.
     */
    private final Map<UUID, Long> crystalCooldown = new HashMap<>();
    private final Map<UUID, Long> anchorCooldown  = new HashMap<>();

    public BlockerListener(MinecraftAlarm plugin) { this.plugin = plugin; }

    // enchanted golden apple
    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        // Defaults to false, so the blocker stays off unless the key is set to true.
        if (!plugin.getConfig().getBoolean("blocker.noopgap", false)) return;
        if (e.getItem().getType() == Material.ENCHANTED_GOLDEN_APPLE) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cEnchanted Golden Apples sind deaktiviert.");
        }
    }

    // nether / end

    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        boolean noNether = plugin.getConfig().getBoolean("blocker.nonether", false);
        boolean noEnd    = plugin.getConfig().getBoolean("blocker.noend", false);

        // Matches when the cause is a nether portal or when the destination world has the nether
        // environment. The null checks cover a missing destination or world.
        if (noNether && (e.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                || (e.getTo() != null && e.getTo().getWorld() != null && e.getTo().getWorld().getEnvironment() == World.Environment.NETHER))) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cNether ist deaktiviert.");
            // Returning here keeps one event to one cancellation and one message.
            return;
        }
        if (noEnd && (e.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL
                || (e.getTo() != null && e.getTo().getWorld() != null && e.getTo().getWorld().getEnvironment() == World.Environment.THE_END))) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cEnd ist deaktiviert.");
        }
    }

    // totems

    @EventHandler(ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent e) {
        // The key is spelled with a capital N, and config paths are matched exactly.
        if (!plugin.getConfig().getBoolean("blocker.Nototems", false)) return;
        // Only players are covered; other entities holding a totem still resurrect.
        if (e.getEntity() instanceof Player p) {
            e.setCancelled(true);
            notifyBlocked(p, "&cTotems sind deaktiviert.");
        }
    }

    // firework placement & crystal/anchor cooldown & restrictions

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Material mat = e.getBlockPlaced().getType();

        // Firework platzieren?
        if (!plugin.getConfig().getBoolean("blocker.fireworkplacementallowed", true)
                && mat == Material.FIREWORK_ROCKET) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cFirework-Platzierung ist deaktiviert.");
            return;
        }

        // Crystal PvP deaktiviert?
        if (plugin.getConfig().getBoolean("blocker.disablecrystalpvp", false)
                && mat == Material.END_CRYSTAL) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cCrystal PvP ist deaktiviert.");
            return;
        }

        // Anchor PvP deaktiviert? (Tippfehler-Key wird ebenfalls akzeptiert)
        if (plugin.getConfig().getBoolean("blocker.disableanchorpvp", false)
                || plugin.getConfig().getBoolean("blocker.diasbleanchorpvp", false)) {
            if (mat == Material.RESPAWN_ANCHOR) {
                e.setCancelled(true);
                notifyBlocked(e.getPlayer(), "&cAnchor PvP ist deaktiviert.");
                return;
            }
        }

        // cooldowns
        if (!plugin.getConfig().getBoolean("blocker.disablecrystalpvp", false)
                && mat == Material.END_CRYSTAL) {
            // Placements that reach this point are allowed by the toggles. checkCooldown tests the
            // player and, on success, starts the next cooldown. With the default of 60, a
            // placement at 0 s sets the block-until time to 60 s, so a second try at 30 s is
            // cancelled with "30s" left.
            if (!checkCooldown(e.getPlayer(), crystalCooldown, plugin.getConfig().getInt("blocker.crystalcooldown", 60))) {
                e.setCancelled(true);
            }
        }
        if (!(plugin.getConfig().getBoolean("blocker.disableanchorpvp", false)
                || plugin.getConfig().getBoolean("blocker.diasbleanchorpvp", false))
                && mat == Material.RESPAWN_ANCHOR) {
            // Same flow as for crystals, but using the anchor map and the "blocker.anchorcooldown"
            // key.
            if (!checkCooldown(e.getPlayer(), anchorCooldown, plugin.getConfig().getInt("blocker.anchorcooldown", 60))) {
                e.setCancelled(true);
            }
        }
    }

    // End Crystals sind Entities: ihr Platzieren kommt nie als BlockPlaceEvent an.
    @EventHandler(ignoreCancelled = true)
    public void onCrystalPlace(EntityPlaceEvent e) {
        // getPlayer is null when no player placed the crystal, and such placements are left alone.
        if (e.getEntity().getType() != EntityType.END_CRYSTAL || e.getPlayer() == null) return;
        if (plugin.getConfig().getBoolean("blocker.disablecrystalpvp", false)) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cCrystal PvP ist deaktiviert.");
        } else if (!checkCooldown(e.getPlayer(), crystalCooldown, plugin.getConfig().getInt("blocker.crystalcooldown", 60))) {
            e.setCancelled(true);
        }
    }

    // Firework-Raketen werden auf einen Block benutzt, nicht als Block platziert.
    @EventHandler(ignoreCancelled = true)
    public void onFireworkUse(PlayerInteractEvent e) {
        // Only a right-click on a block with a rocket in hand is caught. Using a rocket in the air
        // is RIGHT_CLICK_AIR and passes.
        if (!plugin.getConfig().getBoolean("blocker.fireworkplacementallowed", true)
                && e.getAction() == Action.RIGHT_CLICK_BLOCK
                && e.getItem() != null && e.getItem().getType() == Material.FIREWORK_ROCKET) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cFirework-Platzierung ist deaktiviert.");
        }
    }

    // firework Crossbow & punch

    @EventHandler(ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;

        // firework crossbow deaktivieren? es wird nämlich durch Firework projektil geprüft
        if (!plugin.getConfig().getBoolean("blocker.fireworkCrossbowEnabled", true)
                && e.getProjectile() instanceof Firework) {
            // The firework check runs first and returns, so a punch crossbow firing a firework
            // only gets the firework message.
            e.setCancelled(true);
            notifyBlocked(p, "&cFirework-Crossbow ist deaktiviert.");
            return;
        }

        // punch verbieten?
        if (!plugin.getConfig().getBoolean("blocker.allow-punch", true)) {
            // Checks the enchantment on the launching item; a null bow passes.
            if (e.getBow() != null && e.getBow().containsEnchantment(Enchantment.PUNCH)) {
                e.setCancelled(true);
                notifyBlocked(p, "&cPunch ist deaktiviert.");
            }
        }
    }

    // mending verbieten?

    @EventHandler(ignoreCancelled = true)
    public void onMend(PlayerItemMendEvent e) {
        if (plugin.getConfig().getBoolean("blocker.allow-mending", true)) return;
        // Cancelled without any notification to the player.
        e.setCancelled(true);
    }

    // villager-trading deaktivieren?

    @EventHandler(ignoreCancelled = true)
    public void onVillagerInteract(PlayerInteractEntityEvent e) {
        if (!plugin.getConfig().getBoolean("blocker.villagerTradingDisabled", false)) return;
        // Only Villager entities are blocked; right-clicks on any other entity pass.
        if (e.getRightClicked() instanceof Villager) {
            e.setCancelled(true);
            notifyBlocked(e.getPlayer(), "&cVillager-Trading ist deaktiviert.");
        }
    }

    // mace-schaden deaktivieren?

    @EventHandler(ignoreCancelled = true)
    public void onMaceDamage(EntityDamageByEntityEvent e) {
        if (!plugin.getConfig().getBoolean("blocker.disableMaceDamage", false)) return;

        // Only hits whose damager is a player are checked, using whatever is in the main hand when
        // the event fires.
        if (e.getDamager() instanceof Player p) {
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand.getType() == Material.MACE) {
                e.setCancelled(true);
                notifyBlocked(p, "&cMace-Schaden ist deaktiviert.");
            }
        }
    }

    // netherite craften / smithing
    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent e) {
        if (!plugin.getConfig().getBoolean("blocker.nonetherite", false)) return;
        // A name match on "NETHERITE" covers every netherite material, including blocks and ingots
        // crafted from each other.
        if (e.getCurrentItem() != null && e.getCurrentItem().getType().name().contains("NETHERITE")) {
            e.setCancelled(true);
            if (e.getWhoClicked() instanceof Player p) notifyBlocked(p, "&cNetherite ist deaktiviert.");
        }
    }

    @EventHandler
    public void onSmithing(PrepareSmithingEvent e) {
        if (!plugin.getConfig().getBoolean("blocker.nonetherite", false)) return;
        ItemStack res = e.getResult();
        // Clearing the result empties the smithing output slot so nothing can be taken, and no
        // message is sent.
        if (res != null && res.getType().name().contains("NETHERITE")) e.setResult(null);
    }

    /**
     * Schützt gegen Item-Spawns durch Commands:
     * - /give, /item, /setblock, /clone, /fill
     * - Blockiert diese Commands für Nicht-Admins
     * - Loggt Ausführungen durch Operators und Admins
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        // The lower-cased copy is used only for matching; the logs keep the original text from
        // getMessage.
        String command = e.getMessage().toLowerCase();

        // Prüfe auf Item-Spawn-Commands
        if (!isItemDistributionCommand(command)) {
            return;  // Nicht relevant
        }

        // Operators dürfen diese Commands ausführen
        if (p.isOp()) {
            // Log Admin-Command
            AuditLog.logAdminCommand(
                p.getName(),
                p.getUniqueId().toString(),
                e.getMessage(),
                extractTargetFromCommand(e.getMessage()),
                "UNKNOWN",
                "Item-Verteilung via Operator",
                "ALLOWED_OP"
            );
            // Operators return here, so the permission checks below apply only to non-operators.
            return;
        }

        // Spieler ohne Admin-Permission dürfen KEINE Item-Spawn-Commands ausführen
        if (!p.hasPermission("minecraftalarm.admin")) {
            // Cancelled before the command runs, because this handler sees the raw command text
            // first.
            e.setCancelled(true);
            AuditLog.logBlockedCommand(
                p.getName(),
                p.getUniqueId().toString(),
                e.getMessage(),
                "Nicht-Admin versuchte Item-Verteilung"
            );
            notifyBlocked(p, "&c§lADMIN-SCHUTZ: &cItem-Verteilungs-Commands sind nicht erlaubt!");
            p.sendMessage(MessageUtil.color("&7Falls du ein Problem hast, wende dich an einen Admin."));
            return;
        }

        // Hat Permission, aber keine OP: Warning
        if (p.hasPermission("minecraftalarm.admin")) {
            // For admins who are not operators the command still runs; it is only logged as
            // "LOGGED_ADMIN" and announced.
            AuditLog.logAdminCommand(
                p.getName(),
                p.getUniqueId().toString(),
                e.getMessage(),
                extractTargetFromCommand(e.getMessage()),
                "UNKNOWN",
                "Item-Verteilung Admin Command",
                "LOGGED_ADMIN"
            );
            // Benachrichtige Admins
            notifyAdmins("&6§lADMIN-ACTION: &e" + p.getName() + " &6hat Item-Command ausgeführt: &f" + 
                e.getMessage().substring(0, Math.min(50, e.getMessage().length())));
        }
    }

    /**
     * Prüft ob ein Command ein Item-Distribution-Command ist.
     */
    private boolean isItemDistributionCommand(String command) {
        // A namespaced form such as "/minecraft:give" counts as the plain command.
        command = command.toLowerCase().replaceFirst("^/[a-z0-9_.-]+:", "/");
        
        // After the prefix rewrite, "/minecraft:give @p diamond" becomes "/give @p diamond". The
        // trailing space is required, so "/give" alone does not match. setblock and fill match
        // only when "item" appears anywhere in the text, while clone always matches.
        return command.startsWith("/give ") || 
               command.startsWith("/item ") ||
               (command.startsWith("/setblock ") && command.contains("item")) ||
               command.startsWith("/clone ") ||
               (command.startsWith("/fill ") && command.contains("item"));
    }

    /**
     * Extrahiert Target-Player aus Command (z.B. /give PlayerName ...).
     */
    private String extractTargetFromCommand(String command) {
        // Splits on single spaces: for "/give Steve diamond" the target is "Steve", but two spaces
        // after the command give an empty string at index 1.
        String[] parts = command.split(" ");
        if (parts.length >= 2) {
            return parts[1]; // Kommando ist in Position 1, Target in Position 2
        }
        // A one-word command has no target part.
        return "UNKNOWN";
    }

    /**
     * Benachrichtigt alle Admins über Command-Ausführung.
     */
    private void notifyAdmins(String message) {
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (admin.hasPermission("minecraftalarm.admin")) {
                admin.sendMessage(MessageUtil.color(message));
            }
        }
    }

    // -------------------------
    // helfer
    // -------------------------
    private boolean checkCooldown(Player p, Map<UUID, Long> map, int sec) {
        // Zero or negative seconds turn the cooldown off: the placement is allowed and nothing is
        // recorded.
        if (sec <= 0) return true;
        long now = System.currentTimeMillis();
        long until = map.getOrDefault(p.getUniqueId(), 0L);
        if (until > now) {
            // Rounds the remaining time up, so 1500 ms left is shown as "2s".
            long left = (long) Math.ceil((until - now) / 1000.0);
            notifyBlocked(p, "&cNoch " + left + "s Cooldown.");
            return false;
        }
        // Multiplying by 1000L keeps the math in long, so a large seconds value cannot overflow
        // int.
        map.put(p.getUniqueId(), now + sec * 1000L);
        return true;
    }

    private void notifyBlocked(Player p, String msg) {
        NotificationUtil.send(p, plugin, "warnings", msg);
    }
}
