/*
 * Runs the admin-only audit command. onCommand checks the admin permission, then dispatches on the
 * first argument, ignoring case, to one handler per subcommand; it shows the help text when there
 * are no arguments or the first one is unknown. Log and today read lines from AuditLog and echo
 * them back. Mark, unmark and check go through the suspicion listener, which is injected after
 * construction via setProtectListener. Report writes an AuditLog entry and broadcasts it to online
 * admins and the server log, while onTabComplete offers subcommands and then online player names.
 */
package com.zennotor.alarm.command;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.audit.AuditLog;
import com.zennotor.alarm.listener.AdminAbuseProtectListener;
import com.zennotor.alarm.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command: Audit-Log anzeigen und Admin-Abuse melden.
 * 
 * Befehle:
 * /adminreport help - Hilfe
 * /adminreport log <spieler> - Audit-Log eines Spielers anzeigen
 * /adminreport mark <spieler> - Spieler als verdächtig markieren
 * /adminreport unmark <spieler> - Verdacht entfernen
 * /adminreport check <spieler> - Prüft ob Spieler verdächtig ist
 * /adminreport today - Verdächtige Aktivitäten von heute
 * /adminreport report <admin> <reason> - Admin-Abuse melden
 */
public class AdminReportCommand implements CommandExecutor, TabCompleter {
    private final MinecraftAlarm plugin;
    /**
     * Assigned after construction. While it is null, mark and unmark find the player but send
     * nothing further, and check reports every name as unsuspected.
     */
    private AdminAbuseProtectListener protectListener;

    public AdminReportCommand(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void setProtectListener(AdminAbuseProtectListener listener) {
        this.protectListener = listener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The same permission gate is repeated in onTabComplete, so senders without it can neither
        // run nor see the subcommands.
        if (!sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.no-permission", "&cNo permission."));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes "LOG" and "log" equivalent. Every path returns true, so Bukkit never
        // prints the command's usage string.
        switch (args[0].toLowerCase()) {
            case "help" -> sendHelp(sender);
            case "log" -> handleLog(sender, args);
            case "mark" -> handleMark(sender, args);
            case "unmark" -> handleUnmark(sender, args);
            case "check" -> handleCheck(sender, args);
            case "today" -> handleTodayReport(sender);
            case "report" -> handlePlayerReport(sender, args);
            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * Zeigt Audit-Log eines Spielers.
     * Format: /adminreport log <spieler>
     */
    private void handleLog(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/adminreport log <spieler>");
            return;
        }

        String playerName = args[1];
        // Only the typed name is passed, with no online check, unlike mark and unmark, which
        // require Bukkit.getPlayer to find the player.
        List<String> logs = AuditLog.getPlayerAuditLog(playerName);

        if (logs.isEmpty()) {
            MessageUtil.send(sender, plugin, "&7Keine Audit-Einträge für &f" + playerName + "&7 gefunden.");
            return;
        }

        // The header carries the count, for example three entries give "(3 Einträge)"; each entry
        // then follows as its own message in list order.
        MessageUtil.send(sender, plugin, "&6&lAudit-Log für &f" + playerName + " &6(&f" + logs.size() + " Einträge&6)");
        for (String log : logs) {
            MessageUtil.send(sender, plugin, log);
        }
    }

    /**
     * Markiert Spieler manuell als verdächtig.
     * Format: /adminreport mark <spieler> [grund]
     */
    private void handleMark(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/adminreport mark <spieler> [grund]");
            return;
        }

        String playerName = args[1];
        // Words after the name are rejoined with single spaces, so "mark Steve used fly hack"
        // gives the reason "used fly hack"; with no extra words the fixed default reason is used.
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Manuell markiert";

        // Bukkit.getPlayer matches online players only, so offline names stop here.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            MessageUtil.send(sender, plugin, "&cSpieler nicht online.");
            return;
        }

        if (protectListener != null) {
            protectListener.markSuspicious(target, reason);
            MessageUtil.send(sender, plugin, "&a&lERFOLG: &a" + playerName + " §aist jetzt markiert.");
            MessageUtil.send(sender, plugin, "&7Grund: &f" + reason);
        }
    }

    /**
     * Entfernt Verdacht von Spieler.
     * Format: /adminreport unmark <spieler>
     */
    private void handleUnmark(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/adminreport unmark <spieler>");
            return;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);

        if (target == null) {
            MessageUtil.send(sender, plugin, "&cSpieler nicht online.");
            return;
        }

        if (protectListener != null) {
            protectListener.removeSuspicion(target);
            MessageUtil.send(sender, plugin, "&a&lERFOLG: §a" + playerName + " §aist freigespielt.");
        }
    }

    /**
     * Prüft ob Spieler verdächtig ist.
     * Format: /adminreport check <spieler>
     */
    private void handleCheck(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/adminreport check <spieler>");
            return;
        }

        String playerName = args[1];
        // The check goes by name rather than by Player, so no online lookup happens; a null
        // listener short-circuits to false.
        boolean suspicious = protectListener != null && protectListener.isSuspicious(playerName);

        if (suspicious) {
            MessageUtil.send(sender, plugin, "&c⚠ &e" + playerName + " &cist MARKIERT als verdächtig.");
        } else {
            MessageUtil.send(sender, plugin, "&a✓ &e" + playerName + " &ahat keinen Verdacht.");
        }
    }

    /**
     * Zeigt verdächtige Aktivitäten von heute.
     * Format: /adminreport today
     */
    private void handleTodayReport(CommandSender sender) {
        // Each returned line is sent unchanged after a header with the count, mirroring handleLog.
        List<String> activities = AuditLog.getSuspiciousActivityToday();

        if (activities.isEmpty()) {
            MessageUtil.send(sender, plugin, "&7Heute keine verdächtigen Aktivitäten gefunden.");
            return;
        }

        MessageUtil.send(sender, plugin, "&6&lHeutige verdächtige Aktivitäten &6(&f" + activities.size() + " Einträge&6)");
        for (String activity : activities) {
            MessageUtil.send(sender, plugin, activity);
        }
    }

    /**
     * Meldet Admin-Abuse Vorfall.
     * Format: /adminreport report <admin> <grund>
     */
    private void handlePlayerReport(CommandSender sender, String[] args) {
        // Three arguments are required because the reason is mandatory here, unlike in mark.
        if (args.length < 3) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/adminreport report <admin> <grund>");
            return;
        }

        String adminName = args[1];
        // Everything from the third argument on forms the reason, so "report Alex gave items"
        // gives "gave items".
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // The reported admin must be online because the admin's UUID and current location are read
        // from the Player for the audit entry.
        Player admin = Bukkit.getPlayer(adminName);
        if (admin == null) {
            MessageUtil.send(sender, plugin, "&cAdmin nicht online.");
            return;
        }

        // Logge Admin-Abuse für nachträgliche Überprüfung
        String reporterName = sender instanceof Player ? ((Player) sender).getName() : "CONSOLE";
        // The console has no UUID, so the literal CONSOLE fills both the name and the id.
        String reporterUUID = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE";

        // Recorded with the type tag ABUSE_REPORT: the reporter comes first, then the reported
        // admin, the admin's location as text, and finally the free-form reason.
        AuditLog.logSuspiciousItemActivity(
                reporterName,
                reporterUUID,
                "ABUSE_REPORT",
                adminName,
                admin.getUniqueId().toString(),
                "Admin-Abuse Meldung",
                admin.getLocation().toString(),
                reason
        );

        MessageUtil.send(sender, plugin, "&a&lERFOLG: &aMeldung eingereicht!");
        
        // Notify alle Admins
        String notification = String.format("&6&lADMIN-REPORT: &e%s &6meldet &e%s &6wegen: &f%s",
                reporterName,
                adminName,
                reason);

        // The reporter holds the admin permission, having passed the gate in onCommand, so a
        // reporting player also receives this broadcast.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("minecraftalarm.admin")) {
                online.sendMessage(ChatColor.translateAlternateColorCodes('&', notification));
            }
        }

        // For the server log the ampersands are stripped instead of translated, so the code
        // letters remain: "&6&lADMIN" becomes "6lADMIN".
        Bukkit.getLogger().warning(notification.replace("&", ""));
    }

    /**
     * One message per line, in the same order as the dispatch cases in onCommand.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&6&lAdmin-Report & Audit Hilfe");
        MessageUtil.send(sender, plugin, "&f/adminreport log <spieler> &8- &7Zeigt Audit-Log eines Spielers");
        MessageUtil.send(sender, plugin, "&f/adminreport mark <spieler> [grund] &8- &7Markiert Spieler als verdächtig");
        MessageUtil.send(sender, plugin, "&f/adminreport unmark <spieler> &8- &7Entfernt Verdacht von Spieler");
        MessageUtil.send(sender, plugin, "&f/adminreport check <spieler> &8- &7Prüft ob Spieler verdächtig ist");
        MessageUtil.send(sender, plugin, "&f/adminreport today &8- &7Zeigt verdächtige Aktivitäten von heute");
        MessageUtil.send(sender, plugin, "&f/adminreport report <admin> <grund> &8- &7Meldet Admin-Abuse");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("minecraftalarm.admin")) {
            return new ArrayList<>();
        }

        // For the first argument, all seven subcommands are offered, filtered by what has been
        // typed so far.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add("help");
            options.add("log");
            options.add("mark");
            options.add("unmark");
            options.add("check");
            options.add("today");
            options.add("report");
            return filter(options, args[0]);
        }

        // For the second argument, online player names are offered for every subcommand except
        // today, including help and unknown words. Third and later arguments get no suggestions.
        if (args.length == 2 && !args[0].equalsIgnoreCase("today")) {
            return filter(getPlayerNames(), args[1]);
        }

        return new ArrayList<>();
    }

    private List<String> getPlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Keeps the items whose start matches the prefix, ignoring case, in input order. An empty
     * prefix keeps every item, and "ma" keeps only "mark".
     */
    private List<String> filter(List<String> list, String prefix) {
        List<String> result = new ArrayList<>();
        for (String item : list) {
            if (item.toLowerCase().startsWith(prefix.toLowerCase())) {
                result.add(item);
            }
        }
        return result;
    }
}
