/*
 * Handles the /alarm command and its tab completion by turning text arguments into calls on
 * managers reached through the shared plugin object, then replying with colour-coded chat lines.
 * onCommand first routes help requests, then handles the subcommands open to every sender, and
 * only then checks the admin permission before the large switch of admin subcommands. Larger
 * branches are split into private handler methods that each validate argument count, sender type
 * and premium feature state before acting. onTabComplete follows the same command tree, using
 * fixed suggestion lists and live data narrowed by the shared prefix filter.
 */
package com.zennotor.alarm.command;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.ApplicationStatus;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.model.TeamApplication;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Implements both the executor and the completer interfaces, so one instance can answer a command
 * and suggest its arguments. It keeps no state of its own apart from the plugin reference, so
 * repeated calls never see leftovers from earlier calls.
 */
public class AlarmCommand implements CommandExecutor, TabCompleter {

    /**
     * The only field. The config, every manager and all messaging go through it at call time, so
     * this class never holds copies of teams, timers or player data.
     */
    private final MinecraftAlarm plugin;

    public AlarmCommand(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on the first argument. Help and the player-level subcommands are handled before
     * the admin permission check, so those need no permission. Every path returns true, so Bukkit
     * never prints the usage text registered for the command. Unknown words reach the default arm
     * of the admin switch, which means a non-admin typing a wrong word gets the no-permission
     * reply instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /alarm with no arguments shows the general help. This also keeps args[0] below
        // from throwing on an empty array.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-cased with Locale.ROOT so the comparisons below do not depend on the server's
        // default locale. args[0] itself keeps its original case for the messages that echo it.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // For /alarm help <topic>, a known topic prints only its own block. An unknown topic
        // prints a not-found line and then falls through to the full help, so the sender always
        // gets some help.
        if (sub.equals("help")) {
            if (args.length >= 2) {
                if (sendContextHelp(sender, args[1])) {
                    return true;
                }
                MessageUtil.send(sender, plugin, "&cKeine Hilfe für '&f" + args[1] + "&c' gefunden.");
            }
            sendHelp(sender);
            return true;
        }

        // The reverse form, /alarm <topic> help, works only for topics that sendContextHelp knows.
        // For other words it falls through, and the subcommand runs with "help" as its second
        // argument.
        if (args.length >= 2 && args[1].equalsIgnoreCase("help")) {
            if (sendContextHelp(sender, sub)) {
                return true;
            }
        }

        // Team and vote are routed before the permission gate. Their handlers enforce their own
        // rules: team requires a player sender, and only the team random and vote start/cancel
        // branches check the admin permission.
        if (sub.equals("team")) {
            return handleTeam(sender, args);
        }

        if (sub.equals("vote")) {
            return handleVoteCommand(sender, args);
        }

        // Flips the player's stored sound preference. The message is chosen from the value read
        // before the write, so a previously disabled preference produces the enabled message.
        if (sub.equals("togglesound")) {
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.player-only", "&cPlayer only."));
                return true;
            }
            boolean current = plugin.getDataManager().hasSoundEnabled(player.getUniqueId());
            plugin.getDataManager().setSoundEnabled(player.getUniqueId(), !current);
            if (!current) {
                MessageUtil.send(player, plugin, "&aSounds &aaktiviert&a.");
            } else {
                MessageUtil.send(player, plugin, "&cSounds &cdeaktiviert&c.");
            }
            return true;
        }

        // Both spellings lead to the same layout handler, and tab completion offers both.
        if (sub.equals("scorebord") || sub.equals("scoreboard")) {
            return handleScoreboardLayoutCommand(sender, args);
        }

        // Open to every player. Whether the sender may kick the target is decided entirely by the
        // team manager, whose returned text is sent back unchanged.
        if (sub.equals("kick")) {
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.player-only", "&cPlayer only."));
                return true;
            }
            if (args.length < 2) {
                MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm kick <spieler>");
                return true;
            }
            // The target is looked up by name as an offline player, so it does not need to be
            // online. Bukkit returns an object even for a name that has never joined.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            MessageUtil.send(player, plugin, plugin.getTeamManager().kickMember(player, target));
            return true;
        }

        // The short form of /alarm team request <owner>, with the same checks. The owner must be
        // online because getPlayerExact returns null for anyone offline.
        if (sub.equals("request")) {
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.player-only", "&cPlayer only."));
                return true;
            }
            if (args.length < 2) {
                MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm request <owner>");
                return true;
            }
            Player targetOwner = Bukkit.getPlayerExact(args[1]);
            if (targetOwner == null) {
                MessageUtil.send(player, plugin, "&cDer Team-Owner muss online sein.");
                return true;
            }
            MessageUtil.send(player, plugin, plugin.getTeamManager().requestJoin(player, targetOwner));
            return true;
        }

        // Every subcommand from here on is admin only. The check comes after the player-level
        // branches above, so those branches are never blocked by it.
        if (!sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.no-permission", "&cNo permission."));
            return true;
        }

        switch (sub) {
            case "start" -> {
                // Only the literal word force (any case) as the second argument turns on the
                // forced start. Any other extra word is ignored and a normal start is tried.
                boolean force = args.length >= 2 && args[1].equalsIgnoreCase("force");
                return handleStart(sender, force);
            }
            // Stop order: abort a pending start countdown, stop the alarm, apply the configured
            // end state to dead players, and then, unless the config turns it off (default true),
            // reset every player. The broadcast is sent even if no alarm was running.
            case "stop" -> {
                if (plugin.getStartCageManager() != null) {
                    plugin.getStartCageManager().abortCountdown();
                }
                plugin.getAlarmManager().stop();
                plugin.getDeathManager().applyConfiguredPostAlarmEndState();
                if (plugin.getConfig().getBoolean("alarm.end-actions.teleport-online-players-to-spawn", true)) {
                    plugin.getTeamManager().resetAllPlayersToPostAlarmState();
                }
                NotificationUtil.broadcast(plugin, "announcements", plugin.getConfig().getString("messages.alarm-stopped", "&cAlarm stopped."));
                return true;
            }
            // Reset does everything stop does and more: it also removes graves, clears death and
            // elimination flags, restores team lives and resets the border. Unlike stop, it always
            // resets players, without reading the teleport config flag.
            case "reset" -> {
                // Abort any running countdown
                if (plugin.getStartCageManager() != null) {
                    plugin.getStartCageManager().abortCountdown();
                }
                
                // Stop alarm if running
                if (plugin.getAlarmManager().isActive()) {
                    plugin.getAlarmManager().stop();
                }
                
                // Remove all graves
                if (plugin.getGraveManager() != null) {
                    // Called with true; what that flag selects is decided inside the grave
                    // manager. The null check means reset still works when no grave manager
                    // exists.
                    plugin.getGraveManager().removeAllGraves(true);
                }
                
                // Reset all death and elimination flags
                plugin.getDataManager().resetAllDeathAndEliminationFlags();
                plugin.getTeamManager().resetEliminationState();
                plugin.getTeamManager().resetTeamLivesToDefault();

                // Reset Border
                plugin.getBorderManager().stopTasks();
                plugin.getBorderManager().applyCurrentBorderState();
                
                // Reset all players to the post-alarm state
                plugin.getTeamManager().resetAllPlayersToPostAlarmState();
                
                // Broadcast reset message
                NotificationUtil.broadcast(plugin, "announcements", "&aAlarm wurde zurückgesetzt. Neue Runde kann beginnen!");
                MessageUtil.send(sender, plugin, "&aReset erfolgreich durchgeführt.");
                return true;
            }
            // Three separate failure replies, in this order: the alarm is not running, the alarm
            // is running but not paused, or the alarm manager refused to resume. Only success is
            // broadcast to everyone.
            case "continue", "continiu" -> {
                if (!plugin.getAlarmManager().isActive()) {
                    MessageUtil.send(sender, plugin, "&cAlarm ist nicht aktiv.");
                    return true;
                }
                if (!plugin.getAlarmManager().isPaused()) {
                    MessageUtil.send(sender, plugin, "&cAlarm ist nicht pausiert.");
                    return true;
                }
                if (!plugin.getAlarmManager().resume()) {
                    MessageUtil.send(sender, plugin, "&cAlarm konnte nicht fortgesetzt werden.");
                    return true;
                }
                NotificationUtil.broadcast(plugin, "announcements", "&aAlarm wurde fortgesetzt.");
                return true;
            }
            // A false return from pause() is reported as already paused, because the inactive case
            // was ruled out by the check above.
            case "pause" -> {
                if (!plugin.getAlarmManager().isActive()) {
                    MessageUtil.send(sender, plugin, "&cAlarm ist nicht aktiv.");
                    return true;
                }
                if (!plugin.getAlarmManager().pause()) {
                    MessageUtil.send(sender, plugin, "&cAlarm ist bereits pausiert.");
                    return true;
                }
                NotificationUtil.broadcast(plugin, "announcements", "&eAlarm wurde pausiert.");
                return true;
            }
            case "reload" -> {
                // The reload runs before the confirmation text is read, so the reply comes from
                // the config as it is after reloading.
                plugin.reloadPlugin();
                MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.reloaded", "&aReloaded."));
                return true;
            }
            // Revive is refused outside an active alarm. With the word team, a whole team is
            // revived by id. Any other second argument is taken as a single player name.
            case "revive" -> {
                if (!plugin.getAlarmManager().isActive()) {
                    MessageUtil.send(sender, plugin, "&c/alarm revive ist nur während aktivem Alarm erlaubt.");
                    return true;
                }

                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm revive <player> &8| &f/alarm revive team <teamid>");
                    return true;
                }

                // Check if this is team revive or single player revive
                if (args[1].equalsIgnoreCase("team")) {
                    if (args.length < 3) {
                        MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm revive team <teamid>");
                        return true;
                    }
                    
                    // reviveTeam returns the number of revived players, and a negative value means
                    // the team id is unknown. A found team with nobody to revive reports 0
                    // players.
                    int count = plugin.getDeathManager().reviveTeam(args[2]);
                    if (count < 0) {
                        MessageUtil.send(sender, plugin, "&cTeam nicht gefunden: &f" + args[2]);
                        return true;
                    }
                    MessageUtil.send(sender, plugin, "&a" + count + " Spieler in Team &f" + args[2] + " &awiederbelebt.");
                    return true;
                } else {
                    // Single player revive
                    boolean success = plugin.getDeathManager().revive(args[1]);
                    if (success) {
                        // The %player% placeholder is filled with the name exactly as typed, not
                        // the stored name, so the reply keeps whatever case the admin used.
                        String msg = plugin.getConfig().getString("messages.revived", "&aPlayer %player% has been revived.");
                        MessageUtil.send(sender, plugin, msg.replace("%player%", args[1]));
                    } else {
                        MessageUtil.send(sender, plugin, "&cSpieler konnte nicht wiederbelebt werden.");
                    }
                    return true;
                }
            }
            // The set-start, set-end and set-duration branches change the configured values only.
            // Pausing and resuming live border progress go through the alarm manager instead of
            // the border manager.
            case "border" -> {
                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm border <set-start|set-end|set-duration|pause|continue|status>");
                    return true;
                }
                switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "set-start" -> {
                        if (args.length < 3) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm border set-start <size>");
                            return true;
                        }
                        try {
                            // Any value that Double.parseDouble accepts is passed on unchecked,
                            // including negatives, zero and exponent forms. For example, "1.5e3"
                            // is stored as 1500.0.
                            double size = Double.parseDouble(args[2]);
                            plugin.getBorderManager().setStartSize(size);
                            MessageUtil.send(sender, plugin, "&aStart-Border in der Config gesetzt auf &f" + size);
                            return true;
                        } catch (NumberFormatException ex) {
                            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                            return true;
                        }
                    }
                    case "set-end" -> {
                        if (args.length < 3) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm border set-end <size>");
                            return true;
                        }
                        try {
                            double size = Double.parseDouble(args[2]);
                            plugin.getBorderManager().setEndSize(size);
                            MessageUtil.send(sender, plugin, "&aEnd-Border in der Config gesetzt auf &f" + size);
                            return true;
                        } catch (NumberFormatException ex) {
                            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                            return true;
                        }
                    }
                    case "set-duration" -> {
                        if (args.length < 3) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm border set-duration <minuten>");
                            return true;
                        }
                        try {
                            int minutes = Integer.parseInt(args[2]);
                            // Zero and negative durations are refused here. Compare safephase set
                            // below, which accepts 0.
                            if (minutes <= 0) {
                                MessageUtil.send(sender, plugin, "&cDie Border-Zeit muss größer als 0 sein.");
                                return true;
                            }
                            plugin.getBorderManager().setDurationMinutes(minutes);
                            MessageUtil.send(sender, plugin, "&aBorder-Dauer in der Config gesetzt auf &f" + minutes + " &aMinuten.");
                            return true;
                        } catch (NumberFormatException ex) {
                            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                            return true;
                        }
                    }
                    case "pause" -> {
                        if (!plugin.getAlarmManager().pauseBorderProgress()) {
                            MessageUtil.send(sender, plugin, "&cBorder konnte nicht pausiert werden.");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, "&eBorder wurde pausiert.");
                        return true;
                    }
                    case "continue", "continiu" -> {
                        if (!plugin.getAlarmManager().resumeBorderProgress()) {
                            MessageUtil.send(sender, plugin, "&cBorder konnte nicht fortgesetzt werden.");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, "&aBorder läuft wieder weiter.");
                        return true;
                    }
                    // Reads the three configured border values straight from the border manager,
                    // not from the live world border.
                    case "status" -> {
                        MessageUtil.send(sender, plugin, "&7Border: start=&f" + plugin.getBorderManager().getStartSize()
                                + " &7end=&f" + plugin.getBorderManager().getEndSize()
                                + " &7dauer=&f" + plugin.getBorderManager().getDurationMinutes() + "m");
                        return true;
                    }
                    default -> {
                        MessageUtil.send(sender, plugin, "&cUnbekannter Border-Subcommand.");
                        return true;
                    }
                }
            }
            // Every branch except set reports failure as a false return from the alarm manager.
            // The reason for the failure is not exposed here.
            case "safephase" -> {
                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm safephase <pause|continue|skip|set|reload>");
                    return true;
                }
                switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "pause" -> {
                        if (!plugin.getAlarmManager().pauseSafePhase()) {
                            MessageUtil.send(sender, plugin, "&cSafephase konnte nicht pausiert werden.");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, "&eSafephase wurde pausiert.");
                        return true;
                    }
                    case "continue", "continiu" -> {
                        if (!plugin.getAlarmManager().resumeSafePhase()) {
                            MessageUtil.send(sender, plugin, "&cSafephase konnte nicht fortgesetzt werden.");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, "&aSafephase läuft wieder weiter.");
                        return true;
                    }
                    case "skip" -> {
                        if (!plugin.getAlarmManager().skipSafePhase()) {
                            MessageUtil.send(sender, plugin, "&cEs gibt aktuell keine Safephase zum Überspringen.");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, "&aSafephase wurde übersprungen.");
                        return true;
                    }
                    case "reload" -> {
                        if (!plugin.getAlarmManager().reloadSafePhase()) {
                            MessageUtil.send(sender, plugin, "&cSafephase konnte nicht neu geladen werden.");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, "&aSafephase wurde aus der Config neu geladen.");
                        return true;
                    }
                    case "set" -> {
                        if (args.length < 3) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm safephase set <minuten>");
                            return true;
                        }
                        try {
                            int minutes = Integer.parseInt(args[2]);
                            // 0 is allowed, unlike the border duration, so a safephase length of
                            // zero minutes can be set.
                            if (minutes < 0) {
                                MessageUtil.send(sender, plugin, "&cBitte mindestens 0 Minuten angeben.");
                                return true;
                            }
                            plugin.getAlarmManager().setSafePhaseMinutes(minutes);
                            MessageUtil.send(sender, plugin, "&aSafephase auf &f" + minutes + " &aMinuten gesetzt.");
                            return true;
                        } catch (NumberFormatException ex) {
                            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                            return true;
                        }
                    }
                    default -> {
                        MessageUtil.send(sender, plugin, "&cUnbekannter Safephase-Subcommand.");
                        return true;
                    }
                }
            }
            // The same as /alarm start force. Both go through handleStart, which still applies the
            // premium rule to the forced path.
            case "forcestart" -> {
                return handleStart(sender, true);
            }
            // Needs at least two words after the subcommand. The title and subtitle are split on
            // the first pipe character in the joined text, or on the first word when there is no
            // pipe.
            case "anouncement", "announcement" -> {
                if (args.length < 3) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm anouncement <Titel> | <Untertitel>");
                    MessageUtil.send(sender, plugin, "&7Beispiel: &f/alarm anouncement &6Server startet | &7In 5 Minuten");
                    return true;
                }

                // Example: "/alarm anouncement &6Server startet | &7In 5 Minuten" joins to
                // "&6Server startet | &7In 5 Minuten". indexOf finds the pipe, so the title is
                // "&6Server startet" and the subtitle is "&7In 5 Minuten", both trimmed.
                String joined = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                int pipeIndex = joined.indexOf('|');
                String title;
                String subtitle;

                if (pipeIndex >= 0) {
                    title = joined.substring(0, pipeIndex).trim();
                    subtitle = joined.substring(pipeIndex + 1).trim();
                } else {
                    // Example without a pipe: "/alarm announcement Hallo Welt heute" gives the
                    // title "Hallo" and the subtitle "Welt heute". Any later pipes stay inside the
                    // subtitle.
                    title = args[1];
                    subtitle = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                }

                // A blank title occurs when the pipe comes first, for example "| a b". The
                // subtitle may be empty, but the title may not.
                if (title.isBlank()) {
                    MessageUtil.send(sender, plugin, "&cTitel darf nicht leer sein.");
                    return true;
                }

                NotificationUtil.broadcastAnnouncementTitle(plugin, title, subtitle);
                MessageUtil.send(sender, plugin, "&aAnnouncement gesendet.");
                return true;
            }
            // The second argument is read as a keyword (delete or ownership) first. Any other word
            // is taken as a player name to assign, so a player literally named delete or ownership
            // cannot be assigned through this form.
            case "adminteam" -> {
                if (args.length < 2) {
                    sendAdminTeamHelp(sender);
                    return true;
                }

                // Check if first arg is "delete"
                if (args[1].equalsIgnoreCase("delete")) {
                    if (args.length < 3) {
                        MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm adminteam delete <team>");
                        return true;
                    }
                    MessageUtil.send(sender, plugin, plugin.getTeamManager().deleteTeam(args[2]));
                    return true;
                }

                // Check if first arg is "ownership"
                if (args[1].equalsIgnoreCase("ownership")) {
                    if (args.length < 4) {
                        MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm adminteam ownership <team> <neuer-owner>");
                        return true;
                    }
                    // The new owner is resolved as an offline player by name, so ownership can be
                    // given to someone who is not online. The team manager's result text is
                    // relayed as is.
                    OfflinePlayer owner = Bukkit.getOfflinePlayer(args[3]);
                    MessageUtil.send(sender, plugin, plugin.getTeamManager().adminTransferOwnership(args[2], owner));
                    return true;
                }

                // Treat as assign player to team
                if (args.length < 3) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm adminteam <spieler> <team>");
                    return true;
                }
                // The help text says this form creates the team if it is missing, while teammember
                // below only moves a player into an existing team. That difference lies inside the
                // two team manager methods.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                MessageUtil.send(sender, plugin, plugin.getTeamManager().adminAssignPlayerToTeam(target, args[2]));
                return true;
            }
            case "teammember" -> {
                if (args.length < 3) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm teammember <spieler> <team>");
                    MessageUtil.send(sender, plugin, "&7Verschiebt einen Spieler in ein vorhandenes Team. Erstellt kein neues Team.");
                    return true;
                }

                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                MessageUtil.send(sender, plugin, plugin.getTeamManager().moveMemberToTeam(target, args[2]));
                return true;
            }
            // "setspawn border <radius>" goes to the shared radius handler with the radius at
            // index 2. Only the plain setspawn form needs a player sender, because only it reads a
            // location.
            case "setspawn" -> {
                // Check if it's "setspawn border <radius>"
                if (args.length >= 2 && args[1].equalsIgnoreCase("border")) {
                    return handleSetSpawnBorder(sender, args, 2, "/alarm setspawn border <radius>");
                }
                
                // Regular spawn point setting
                if (!(sender instanceof Player player)) {
                    MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.player-only", "&cPlayer only."));
                    return true;
                }
                // The reply takes a second location reading and casts each coordinate to int,
                // which truncates toward zero. For example, X -3.7 is shown as -3.
                plugin.getSpawnManager().setSpawn(player.getLocation());
                Location loc = player.getLocation();
                MessageUtil.send(sender, plugin, "&aSpawnpunkt gesetzt auf &fX:" + (int)loc.getX() + " Y:" + (int)loc.getY() + " Z:" + (int)loc.getZ());
                return true;
            }
            // The radius is at index 1 here instead of 2, and the shared handler reads it from
            // that position.
            case "setspawnborder" -> {
                // Direct alias: /alarm setspawnborder <radius>
                return handleSetSpawnBorder(sender, args, 1, "/alarm setspawnborder <radius>");
            }
            case "airdrop" -> {
                // No second argument and the word gui both open the GUI, which needs a player. The
                // console is pointed to the spawn form, which works for any sender.
                if (args.length == 1 || args[1].equalsIgnoreCase("gui")) {
                    if (!(sender instanceof Player player)) {
                        MessageUtil.send(sender, plugin, "&cNur Spieler können die Airdrop-GUI öffnen. Nutze &f/alarm airdrop spawn&c.");
                        return true;
                    }
                    plugin.getAirdropGuiManager().openMain(player);
                    return true;
                }
                if (args[1].equalsIgnoreCase("spawn")) {
                    boolean spawned = plugin.getAirdropManager().spawnRandomAirdrop();
                    MessageUtil.send(sender, plugin, spawned ? "&aAirdrop wurde gespawnt." : "&cAirdrop konnte nicht gespawnt werden.");
                    return true;
                }
                MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm airdrop <gui|spawn>");
                return true;
            }
            // Every form addresses a player by name as an offline player and works on three stored
            // per-dimension second counters keyed overworld, nether and end.
            case "playtime" -> {
                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm playtime <set|add|get|reset> <player> [minutes]");
                    return true;
                }
                String subcommand = args[1].toLowerCase(Locale.ROOT);
                switch (subcommand) {
                    case "set" -> {
                        if (args.length < 4) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm playtime set <player> <minutes>");
                            return true;
                        }
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                        try {
                            int minutes = Integer.parseInt(args[3]);
                            if (minutes < 0) {
                                MessageUtil.send(sender, plugin, "&cBitte eine nicht-negative Zahl angeben.");
                                return true;
                            }
                            // The same minute value is written to all three dimensions. For
                            // example, "set Steve 30" stores 1800 seconds each for overworld,
                            // nether and end.
                            int seconds = minutes * 60;
                            plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "overworld", seconds);
                            plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "nether", seconds);
                            plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "end", seconds);
                            MessageUtil.send(sender, plugin, "&aPlaytime für &f" + target.getName() + " &aauf &f" + minutes + " &aMinuten gesetzt.");
                            return true;
                        } catch (NumberFormatException ex) {
                            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                            return true;
                        }
                    }
                    case "add" -> {
                        if (args.length < 4) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm playtime add <player> <minutes>");
                            return true;
                        }
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                        try {
                            int minutes = Integer.parseInt(args[3]);
                            if (minutes < 0) {
                                MessageUtil.send(sender, plugin, "&cBitte eine nicht-negative Zahl angeben.");
                                return true;
                            }
                            // Each dimension is read and written separately. For example, with
                            // 100, 40 and 0 stored, adding 2 minutes gives 220, 160 and 120.
                            int secondsToAdd = minutes * 60;
                            int currentOverworld = plugin.getDataManager().getDimensionSeconds(target.getUniqueId(), "overworld");
                            int currentNether = plugin.getDataManager().getDimensionSeconds(target.getUniqueId(), "nether");
                            int currentEnd = plugin.getDataManager().getDimensionSeconds(target.getUniqueId(), "end");
                            plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "overworld", currentOverworld + secondsToAdd);
                            plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "nether", currentNether + secondsToAdd);
                            plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "end", currentEnd + secondsToAdd);
                            MessageUtil.send(sender, plugin, "&aPlaytime für &f" + target.getName() + " &aum &f" + minutes + " &aMinuten erhöht.");
                            return true;
                        } catch (NumberFormatException ex) {
                            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                            return true;
                        }
                    }
                    case "get" -> {
                        if (args.length < 3) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm playtime get <player>");
                            return true;
                        }
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                        // Each counter is shown as whole minutes and leftover seconds using
                        // integer division and remainder. For example, 125 seconds is shown as 2m
                        // 5s.
                        int overworld = plugin.getDataManager().getDimensionSeconds(target.getUniqueId(), "overworld");
                        int nether = plugin.getDataManager().getDimensionSeconds(target.getUniqueId(), "nether");
                        int end = plugin.getDataManager().getDimensionSeconds(target.getUniqueId(), "end");
                        MessageUtil.send(sender, plugin, "&7Spielzeit für &f" + target.getName() + ":");
                        MessageUtil.send(sender, plugin, "&7- Overworld: &f" + overworld / 60 + "m " + overworld % 60 + "s");
                        MessageUtil.send(sender, plugin, "&7- Nether: &f" + nether / 60 + "m " + nether % 60 + "s");
                        MessageUtil.send(sender, plugin, "&7- End: &f" + end / 60 + "m " + end % 60 + "s");
                        return true;
                    }
                    case "reset" -> {
                        if (args.length < 3) {
                            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm playtime reset <player>");
                            return true;
                        }
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                        plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "overworld", 0);
                        plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "nether", 0);
                        plugin.getDataManager().setDimensionSeconds(target.getUniqueId(), "end", 0);
                        MessageUtil.send(sender, plugin, "&aPlaytime für &f" + target.getName() + " &azurückgesetzt.");
                        return true;
                    }
                }
                // The playtime switch has no default arm, so any unknown word falls out of it and
                // reaches this reply.
                MessageUtil.send(sender, plugin, "&cUnbekannter Playtime-Subcommand. Verwende: set, add, get, reset");
                return true;
            }
            // The nether and end subcommands share one toggle method. They differ only in the
            // label shown and the config key written.
            case "nether" -> {
                return handleWorldToggle(sender, args, "nether", "blocker.nonether");
            }
            case "end" -> {
                return handleWorldToggle(sender, args, "end", "blocker.noend");
            }
            case "debug" -> {
                return handleDebugToggle(sender, args);
            }
            case "graves" -> {
                return handleGravesConfig(sender, args);
            }
            // With no second argument, the usage line is sent along with the ids known to the
            // event manager. stop is checked before anything else, so an event with the id stop
            // could not be started from here.
            case "event" -> {
                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm event <eventname|stop>");
                    MessageUtil.send(sender, plugin, "&7Verfügbare Events: &f" + String.join(", ", plugin.getEventManager().getEventIds()));
                    return true;
                }
                if (args[1].equalsIgnoreCase("stop")) {
                    if (!plugin.getEventManager().isEventActive()) {
                        MessageUtil.send(sender, plugin, "&cKein Event aktiv.");
                        return true;
                    }
                    plugin.getEventManager().stopCurrentEvent();
                    MessageUtil.send(sender, plugin, "&aEvent gestoppt.");
                    return true;
                }
                // Any other word is handed to the event manager together with the sender.
                // Reporting an unknown id or a successful start is left to that manager.
                plugin.getEventManager().startEvent(args[1], sender);
                return true;
            }
            case "teamlives", "lives" -> {
                return handleTeamLivesCommand(sender, args);
            }
            case "spectools", "spectatortools" -> {
                return handleSpectatorTools(sender, args);
            }
            case "deadchat", "deathchat" -> {
                return handleDeadChatCommand(sender, args);
            }
            // Two gates, in order: the premium feature check for join restriction, then whether
            // join restriction itself is on. Only after both pass is the server opened.
            case "openserver" -> {
                if (!plugin.getPremiumManager().isFeatureActive("join-restriction.enabled")) {
                    MessageUtil.send(sender, plugin, "&cDiese Funktion benötigt Premium.");
                    return true;
                }
                if (!plugin.getJoinRestrictionManager().isEnabled()) {
                    MessageUtil.send(sender, plugin, "&cJoin-Restriction ist in der config nicht aktiviert.");
                    return true;
                }
                plugin.getJoinRestrictionManager().openServer();
                // The mode is read after opening, and the broadcast wording depends on it. Only
                // the exact string TEAM_ONLY gives the team-only wording; every other mode gives
                // the everyone-can-join wording.
                String mode = plugin.getJoinRestrictionManager().getMode();
                NotificationUtil.broadcast(plugin, "announcements", "&aServer wurde geöffnet! " +
                        ("TEAM_ONLY".equals(mode) ? "&7(Nur zugewiesene Team-Mitglieder können joinen)" : "&7(Alle Spieler können joinen)"));
                MessageUtil.send(sender, plugin, "&aServer erfolgreich geöffnet.");
                return true;
            }
            // Uses the same two gates as openserver. The lock is reported only to the sender and
            // is not broadcast.
            case "lockserver" -> {
                if (!plugin.getPremiumManager().isFeatureActive("join-restriction.enabled")) {
                    MessageUtil.send(sender, plugin, "&cDiese Funktion benötigt Premium.");
                    return true;
                }
                if (!plugin.getJoinRestrictionManager().isEnabled()) {
                    MessageUtil.send(sender, plugin, "&cJoin-Restriction ist in der config nicht aktiviert.");
                    return true;
                }
                plugin.getJoinRestrictionManager().lockServer();
                MessageUtil.send(sender, plugin, "&cServer gesperrt. Neue Spieler können bis zum nächsten &f/alarm openserver &cnicht joinen.");
                return true;
            }
            // Gated by the join-restriction premium feature, not a team-specific one. All
            // remaining arguments are joined with single spaces, so the team name can contain
            // spaces.
            case "createteam" -> {
                if (!plugin.getPremiumManager().isFeatureActive("join-restriction.enabled")) {
                    MessageUtil.send(sender, plugin, "&cDiese Funktion benötigt Premium.");
                    return true;
                }
                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm createteam <name>");
                    return true;
                }
                String teamName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                MessageUtil.send(sender, plugin, plugin.getTeamManager().adminCreateEmptyTeam(teamName));
                return true;
            }
            // With no further argument, only PENDING applications are listed, each shown by the
            // first eight characters of its id. These are the short ids that tab completion offers
            // and that findFullApplicationId accepts back.
            case "applications" -> {
                if (!plugin.getPremiumManager().isFeatureActive("applications.enabled")) {
                    MessageUtil.send(sender, plugin, "&cDiese Funktion benötigt Premium.");
                    return true;
                }
                if (args.length < 2) {
                    MessageUtil.send(sender, plugin, "&6Bewerbungen:");
                    for (TeamApplication app : plugin.getApplicationManager().getAll()) {
                        if (app.getStatus() == ApplicationStatus.PENDING) {
                            MessageUtil.send(sender, plugin, "&e[" + app.getId().substring(0, 8) + "] &f" + app.getPlayerName() + " &7-> Team &f" + app.getTargetTeamId() + " &7| Status: &aPENDING");
                        }
                    }
                    MessageUtil.send(sender, plugin, "&7Optionen: accept <id> | reject <id> | reassign <id> <teamId>");
                    return true;
                }

                // The id is required and resolved before the action word is checked. So an unknown
                // action with a valid id gets the unknown-subcommand reply, and a bad id gets the
                // not-found reply whatever the action is.
                String appSub = args[1].toLowerCase(Locale.ROOT);
                if (args.length < 3) {
                    MessageUtil.send(sender, plugin, "&cBewerbungs-ID fehlt. Benutzung: &f/alarm applications " + appSub + " <id>");
                    return true;
                }
                String appId = findFullApplicationId(args[2]);
                if (appId == null) {
                    MessageUtil.send(sender, plugin, "&cKeine Bewerbung mit dieser ID gefunden.");
                    return true;
                }

                // Accept, reject and reassign all relay the application manager's result text.
                // Reassign also needs the target team id as the fourth argument.
                switch (appSub) {
                    case "accept" -> {
                        MessageUtil.send(sender, plugin, plugin.getApplicationManager().accept(appId));
                        return true;
                    }
                    case "reject" -> {
                        MessageUtil.send(sender, plugin, plugin.getApplicationManager().reject(appId));
                        return true;
                    }
                    case "reassign" -> {
                        if (args.length < 4) {
                            MessageUtil.send(sender, plugin, "&cBenutzung: &f/alarm applications reassign <id> <teamId>");
                            return true;
                        }
                        MessageUtil.send(sender, plugin, plugin.getApplicationManager().reassign(appId, args[3]));
                        return true;
                    }
                }
                MessageUtil.send(sender, plugin, "&cUnbekannter Subcommand fuer applications.");
                return true;
            }
            // Reached only by admins, because non-admins already stopped at the permission check.
            // The tip echoes the word as typed.
            default -> {
                MessageUtil.send(sender, plugin, "&cUnbekannter Subcommand '&f" + args[0] + "&c'.");
                MessageUtil.send(sender, plugin, "&7Tipp: &f/alarm help " + args[0] + " &8| &f/alarm help");
                return true;
            }
        }
    }

    /**
     * Every team subcommand needs a player sender, including the admin-only random. Each branch
     * checks only its own argument count and passes the rest to the team manager, sending its
     * returned text back unchanged.
     */
    private boolean handleTeam(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.player-only", "&cPlayer only."));
            return true;
        }

        if (args.length < 2) {
            sendTeamHelp(player);
            return true;
        }

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                // Without a name the default is the player's name followed by Team. Only args[2]
                // is used, so a name with spaces is cut at the first word, unlike rename below.
                String name = args.length >= 3 ? args[2] : player.getName() + "Team";
                MessageUtil.send(player, plugin, plugin.getTeamManager().createTeam(player, name));
                return true;
            }
            case "request" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm team request <owner>");
                    return true;
                }
                // Invite and transfer need the target to be online because getPlayerExact returns
                // null otherwise. Allow works on an offline player, so a pending request can be
                // accepted after the requester logs off.
                Player targetOwner = Bukkit.getPlayerExact(args[2]);
                if (targetOwner == null) {
                    MessageUtil.send(player, plugin, "&cDer Team-Owner muss online sein.");
                    return true;
                }
                MessageUtil.send(player, plugin, plugin.getTeamManager().requestJoin(player, targetOwner));
                return true;
            }
            case "allow" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm team allow <spieler>");
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                MessageUtil.send(player, plugin, plugin.getTeamManager().allowJoinRequest(player, target));
                return true;
            }
            case "invite" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm team invite <player>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    MessageUtil.send(player, plugin, "&cDer Spieler ist offline.");
                    return true;
                }
                MessageUtil.send(player, plugin, plugin.getTeamManager().invite(player, target));
                return true;
            }
            case "join" -> {
                // The team id is null when omitted, and the team manager decides what join without
                // a target means.
                String teamId = args.length >= 3 ? args[2] : null;
                MessageUtil.send(player, plugin, plugin.getTeamManager().join(player, teamId));
                return true;
            }
            case "leave" -> {
                MessageUtil.send(player, plugin, plugin.getTeamManager().leave(player));
                return true;
            }
            case "modify" -> {
                plugin.getTeamModifyGui().openMainMenu(player);
                return true;
            }
            case "info" -> {
                // The info text comes back as one string and is split on line breaks, so that each
                // line is sent as its own message with the plugin's formatting.
                for (String line : plugin.getTeamManager().info(player).split("\\n")) {
                    MessageUtil.send(player, plugin, line);
                }
                return true;
            }
            case "color" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm team color <FARBE>");
                    return true;
                }
                MessageUtil.send(player, plugin, plugin.getTeamManager().setTeamColor(player, args[2]));
                return true;
            }
            case "rename" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm team rename <neuer-name>");
                    return true;
                }
                // All words after rename are joined with single spaces, so "rename Die Roten"
                // gives the name "Die Roten".
                String newName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                MessageUtil.send(player, plugin, plugin.getTeamManager().renameTeam(player, newName));
                return true;
            }
            case "transfer" -> {
                if (args.length < 3) {
                    MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm team transfer <spieler>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    MessageUtil.send(player, plugin, "&cDer Spieler ist offline.");
                    return true;
                }
                MessageUtil.send(player, plugin, plugin.getTeamManager().transferOwnership(player, target));
                return true;
            }
            // The only team subcommand that needs the admin permission. The broadcast is sent
            // whatever text the random assignment returns.
            case "random" -> {
                if (!sender.hasPermission("minecraftalarm.admin")) {
                    MessageUtil.send(player, plugin, "&cDafür hast du keine Berechtigung.");
                    return true;
                }
                MessageUtil.send(sender, plugin, plugin.getTeamManager().randomlyAssignAllOnlineToTeams());
                NotificationUtil.broadcast(plugin, "announcements", "&eAlle Spieler wurden zufällig in Teams eingeteilt.");
                return true;
            }
            default -> {
                MessageUtil.send(player, plugin, "&cUnbekannter Team-Subcommand: &f" + args[1].toLowerCase(Locale.ROOT));
                MessageUtil.send(player, plugin, "&7Tipp: &f/alarm team help");
                return true;
            }
        }
    }

    /**
     * The checks below run in order and the first match wins, so a more specific arm must come
     * before a broader arm for the same command. Anything unmatched gets an empty list.
     * Suggestions are not filtered by permission except for team random.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The top-level list includes the admin subcommands and both spellings of each aliased
        // command, so every sender sees all of them.
        if (args.length == 1) {
            return filter(List.of(
                    "help", "start", "pause", "continue", "stop", "reset", "reload", "revive", "border", "safephase", "setspawn", "setspawnborder", "airdrop", "playtime", "team", "request", "event", "anouncement", "announcement", "forcestart", "adminteam", "teammember", "togglesound", "kick", "nether", "end", "debug", "graves", "vote", "teamlives", "lives", "spectools", "spectatortools", "createteam", "openserver", "lockserver", "applications", "deadchat", "deathchat", "scorebord", "scoreboard"
            ), args[0]);
        }

        // The third word after layout comes from the scoreboard manager per player. The console
        // gets nothing because layouts are chosen per player.
        if (args.length == 2 && (args[0].equalsIgnoreCase("scorebord") || args[0].equalsIgnoreCase("scoreboard"))) {
            return filter(List.of("layout"), args[1]);
        }

        if (args.length == 3 && (args[0].equalsIgnoreCase("scorebord") || args[0].equalsIgnoreCase("scoreboard")) && args[1].equalsIgnoreCase("layout")) {
            if (sender instanceof Player player) {
                return filter(plugin.getScoreboardManager().getSelectableLayoutIds(player), args[2]);
            }
            return List.of();
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("deadchat") || args[0].equalsIgnoreCase("deathchat"))) {
            return filter(List.of("status", "chat", "voice"), args[1]);
        }

        if (args.length == 3 && (args[0].equalsIgnoreCase("deadchat") || args[0].equalsIgnoreCase("deathchat"))
                && (args[1].equalsIgnoreCase("chat") || args[1].equalsIgnoreCase("voice"))) {
            return filter(List.of("on", "off", "toggle"), args[2]);
        }

        // Offers only part of the topics sendContextHelp accepts. The deadchat and scoreboard
        // topics still work when typed out.
        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            return filter(List.of("team", "vote", "graves", "spectools", "adminteam", "safephase", "border"), args[1]);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("teamlives") || args[0].equalsIgnoreCase("lives"))) {
            return filter(List.of("set", "add", "take", "get", "list"), args[1]);
        }
        // Any second word except list gets team ids as the third argument, so even an unknown
        // subcommand is completed with team ids.
        if (args.length == 3 && (args[0].equalsIgnoreCase("teamlives") || args[0].equalsIgnoreCase("lives"))
                && !args[1].equalsIgnoreCase("list")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("teamlives") || args[0].equalsIgnoreCase("lives"))
                && (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("take"))) {
            return filter(List.of("1", "2", "3", "5", "10"), args[3]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("vote")) {
            return filter(List.of("help", "start", "yes", "no", "status", "cancel"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("vote") && args[1].equalsIgnoreCase("start")) {
            return filter(List.of("event", "skipnight", "borderaggressive", "airdrop", "safephaseskip", "borderpause", "borderresume"), args[2]);
        }
        // Event votes offer random first, then the ids registered with the event manager. random
        // matches the default that handleVoteCommand uses when the fourth argument is missing.
        if (args.length == 4 && args[0].equalsIgnoreCase("vote") && args[1].equalsIgnoreCase("start") && args[2].equalsIgnoreCase("event")) {
            List<String> options = new ArrayList<>();
            options.add("random");
            options.addAll(plugin.getEventManager().getEventIds());
            return filter(options, args[3]);
        }
        // Factor suggestions are offered for both spellings. The values are only examples, and any
        // number is accepted by the vote handler.
        if (args.length == 4 && args[0].equalsIgnoreCase("vote") && args[1].equalsIgnoreCase("start")
                && (args[2].equalsIgnoreCase("borderaggressive") || args[2].equalsIgnoreCase("border-aggressive"))) {
            return filter(List.of("0.8", "0.7", "0.6", "0.5"), args[3]);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("spectools") || args[0].equalsIgnoreCase("spectatortools"))) {
            return filter(List.of("help", "heatmap", "path", "kills", "replay", "votepanel"), args[1]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("spectools") || args[0].equalsIgnoreCase("spectatortools"))
                && args[1].equalsIgnoreCase("path")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("spectools") || args[0].equalsIgnoreCase("spectatortools"))
                && args[1].equalsIgnoreCase("votepanel")) {
            return filter(List.of("on", "off", "status"), args[2]);
        }
        // heatmap, kills and replay share the same numeric suggestions for their first optional
        // argument. heatmap also gets world names as the fourth argument below.
        if (args.length == 3 && (args[0].equalsIgnoreCase("spectools") || args[0].equalsIgnoreCase("spectatortools"))
                && (args[1].equalsIgnoreCase("heatmap") || args[1].equalsIgnoreCase("kills") || args[1].equalsIgnoreCase("replay"))) {
            return filter(List.of("1", "3", "5", "10", "15"), args[2]);
        }
        if (args.length == 4 && (args[0].equalsIgnoreCase("spectools") || args[0].equalsIgnoreCase("spectatortools"))
                && args[1].equalsIgnoreCase("heatmap")) {
            return filter(Bukkit.getWorlds().stream().map(w -> w.getName()).collect(Collectors.toList()), args[3]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("airdrop")) {
            return filter(List.of("gui", "spawn"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("border")) {
            return filter(List.of("set-start", "set-end", "set-duration", "pause", "continue", "status"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("border")
            && (args[1].equalsIgnoreCase("set-start") || args[1].equalsIgnoreCase("set-end"))) {
            return filter(List.of("1700", "1500", "500", "50"), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("border") && args[1].equalsIgnoreCase("set-duration")) {
            return filter(List.of("5", "10", "25", "45"), args[2]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("safephase")) {
            return filter(List.of("pause", "continue", "skip", "set", "reload"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("safephase") && args[1].equalsIgnoreCase("set")) {
            return filter(List.of("0", "5", "10", "15"), args[2]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("playtime")) {
            return filter(List.of("set", "add", "get", "reset"), args[1]);
        }
        // Offered for every playtime subcommand. Offline players whose name the server does not
        // know give null, which is mapped to an empty string and then dropped.
        if (args.length == 3 && args[0].equalsIgnoreCase("playtime")) {
            return filter(Arrays.stream(Bukkit.getOfflinePlayers()).map(p -> p.getName() == null ? "" : p.getName()).filter(n -> !n.isEmpty()).collect(Collectors.toList()), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("playtime") && (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("add"))) {
            return filter(List.of("0", "30", "60", "120", "180"), args[3]);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("nether") || args[0].equalsIgnoreCase("end"))) {
            return filter(List.of("on", "off"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            return filter(List.of("on", "off", "status"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("graves")) {
            return filter(List.of("help", "info", "ttl", "interaction", "access"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("graves") && args[1].equalsIgnoreCase("access")) {
            return filter(List.of("owner", "all"), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("graves") && args[1].equalsIgnoreCase("ttl")) {
            return filter(List.of("0", "5", "10", "15", "30", "60"), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("graves") && args[1].equalsIgnoreCase("interaction")) {
            return filter(List.of("0", "1", "2"), args[2]);
        }

        // The bare request alias and team request both suggest only the names the team manager
        // reports as online captains.
        if (args.length == 2 && args[0].equalsIgnoreCase("request")) {
            return filter(plugin.getTeamManager().getOnlineCaptainNames(), args[1]);
        }

        // Players get only the members the team manager considers kickable by them. The console
        // falls back to all online player names.
        if (args.length == 2 && args[0].equalsIgnoreCase("kick")) {
            if (sender instanceof Player player) {
                return filter(plugin.getTeamManager().getKickableMemberNames(player), args[1]);
            }
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            return filter(List.of("force"), args[1]);
        }

        // The keyword team comes first, followed by every known offline player name, with unknown
        // names removed as in the playtime completion.
        if (args.length == 2 && args[0].equalsIgnoreCase("revive")) {
            List<String> reviveOptions = new ArrayList<>();
            reviveOptions.add("team");
            if (Bukkit.getOfflinePlayers().length > 0) {
                Arrays.stream(Bukkit.getOfflinePlayers())
                        .map(p -> p.getName() == null ? "" : p.getName())
                        .filter(n -> !n.isEmpty())
                        .forEach(reviveOptions::add);
            }
            return filter(reviveOptions, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("revive") && args[1].equalsIgnoreCase("team")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("setspawnborder")) {
            return filter(List.of("10", "20", "30", "50", "100"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("setspawn")) {
            return filter(List.of("border"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("setspawn") && args[1].equalsIgnoreCase("border")) {
            return filter(List.of("10", "20", "30", "50", "100"), args[2]);
        }

        // random is added only for admins, matching the permission check inside handleTeam. The
        // list is copied into an ArrayList so that add is possible.
        if (args.length == 2 && args[0].equalsIgnoreCase("team")) {
            List<String> teamSubs = new ArrayList<>(List.of("help", "create", "invite", "request", "allow", "join", "leave", "modify", "info", "color", "rename", "transfer"));
            if (sender.hasPermission("minecraftalarm.admin")) {
                teamSubs.add("random");
            }
            return filter(teamSubs, args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("invite")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("request")) {
            return filter(plugin.getTeamManager().getOnlineCaptainNames(), args[2]);
        }
        // The instanceof pattern in the condition means a console sender skips this arm, falls
        // through the rest and gets an empty list.
        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("allow")
                && sender instanceof Player player) {
            return filter(plugin.getTeamManager().getPendingJoinRequestNamesForCaptain(player), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("join")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("color")) {
            return filter(plugin.getTeamManager().getColorNames(), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("transfer")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("event")) {
            List<String> eventOptions = new ArrayList<>();
            eventOptions.add("stop");
            eventOptions.addAll(plugin.getEventManager().getEventIds());
            return filter(eventOptions, args[1]);
        }
        // Besides the two keywords, online player names are offered, because any other second word
        // is treated as a player to assign.
        if (args.length == 2 && args[0].equalsIgnoreCase("adminteam")) {
            List<String> options = new ArrayList<>();
            options.add("ownership");
            options.add("delete");
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            return filter(options, args[1]);
        }
        // The ownership and delete arms come before the generic arm below. That arm therefore
        // handles only the player-assign form, where the third word is a team id.
        if (args.length == 3 && args[0].equalsIgnoreCase("adminteam") && args[1].equalsIgnoreCase("ownership")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("adminteam") && args[1].equalsIgnoreCase("delete")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("adminteam") && !args[1].equalsIgnoreCase("ownership")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("adminteam") && args[1].equalsIgnoreCase("ownership")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("applications")) {
            return filter(List.of("accept", "reject", "reassign"), args[1]);
        }
        // Lists the same eight-character prefixes as the command listing, for every action word
        // including unknown ones.
        if (args.length == 3 && args[0].equalsIgnoreCase("applications")) {
            List<String> ids = new ArrayList<>();
            for (TeamApplication app : plugin.getApplicationManager().getAll()) {
                if (app.getStatus() == ApplicationStatus.PENDING) {
                    ids.add(app.getId().substring(0, 8));
                }
            }
            return filter(ids, args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("applications") && args[1].equalsIgnoreCase("reassign")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[3]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("teammember")) {
            return filter(new ArrayList<>(plugin.getTeamManager().getTeamIds()), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("teammember")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()), args[1]);
        }

        // An empty list here replaces Bukkit's player-name completion for positions this method
        // does not handle.
        return List.of();
    }

    /**
     * The first block is sent to every sender. The admin block follows only with the admin
     * permission, matching the gate in onCommand.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&c&lMinecraftAlarm &8- &7Befehle");
        MessageUtil.send(sender, plugin, "&f/alarm help &8- &7Diese Hilfe");
        MessageUtil.send(sender, plugin, "&f/alarm help <command> &8- &7Kontext-Hilfe nur zu einem Bereich");
        MessageUtil.send(sender, plugin, "&f/alarm team &8- &7Zeigt alle Team-Befehle mit Erklärung");
        MessageUtil.send(sender, plugin, "&f/alarm request <owner> &8- &7Alias fuer Team-Join-Request (mit Cooldown)");
        MessageUtil.send(sender, plugin, "&f/alarm kick <spieler> &8- &7Als Team-Owner Spieler aus eigenem Team kicken (nur wenn Alarm gestoppt)");
        MessageUtil.send(sender, plugin, "&f/alarm scorebord layout [layout] &8- &7Persönliches Premium-Scoreboard-Layout wählen");
        if (sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, "&f/alarm start &8- &7Alarm starten");
            MessageUtil.send(sender, plugin, "&f/alarm forcestart &8- &7Alarm unfair trotzdem starten (ohne Teamgroessen-Check)");
            MessageUtil.send(sender, plugin, "&f/alarm pause &8- &7Alarm pausieren (ohne Reset)");
            MessageUtil.send(sender, plugin, "&f/alarm continue &8- &7Alarm fortsetzen");
            MessageUtil.send(sender, plugin, "&f/alarm stop &8- &7Alarm stoppen");
            MessageUtil.send(sender, plugin, "&f/alarm reset &8- &7Nach dem Alarm: alles zurücksetzen (Border, Leben, Eliminierungen) für neue Runde");
            MessageUtil.send(sender, plugin, "&f/alarm reload &8- &7Config und Systeme neu laden");
            MessageUtil.send(sender, plugin, "&f/alarm revive <player> &8- &7Einzelnen Spieler wiederbeleben");
            MessageUtil.send(sender, plugin, "&f/alarm revive team <id> &8- &7Ganzes Team wiederbeleben");
            MessageUtil.send(sender, plugin, "&f/alarm border set-start <size> &8- &7Start-Border in der Config setzen");
            MessageUtil.send(sender, plugin, "&f/alarm border set-end <size> &8- &7End-Border in der Config setzen");
            MessageUtil.send(sender, plugin, "&f/alarm border set-duration <minuten> &8- &7Border-Dauer bis zum Endwert setzen");
            MessageUtil.send(sender, plugin, "&f/alarm border <pause|continue|status> &8- &7Border pausieren, fortsetzen oder prüfen");
            MessageUtil.send(sender, plugin, "&f/alarm safephase <pause|continue|skip|set> &8- &7Safephase steuern");
            MessageUtil.send(sender, plugin, "&f/alarm airdrop <gui|spawn> &8- &7Neue Airdrop-GUI öffnen oder sofort spawnen");
            MessageUtil.send(sender, plugin, "&f/alarm setspawn &8- &7Spawnpunkt auf aktuelle Position setzen");
            MessageUtil.send(sender, plugin, "&f/alarm setspawn border <radius> &8- &7Spawn-Border setzen (geht beim Alarm-Start weg)");
            MessageUtil.send(sender, plugin, "&f/alarm nether <on|off> &8- &7Nether-Portalzugang sperren/entsperren");
            MessageUtil.send(sender, plugin, "&f/alarm end <on|off> &8- &7End-Portalzugang sperren/entsperren");
            MessageUtil.send(sender, plugin, "&f/alarm debug <on|off|status> &8- &7Debug-Logs fuer Lizenzchecks");
            MessageUtil.send(sender, plugin, "&f/alarm graves <info|ttl|interaction> &8- &7Graves konfigurieren");
            MessageUtil.send(sender, plugin, "&f/alarm event <name|stop> &8- &7Event starten oder stoppen");
            MessageUtil.send(sender, plugin, "&f/alarm vote <start|yes|no|status|cancel> &8- &7Ingame-Abstimmungen (Event, Night, Border, Airdrop, Safephase)");
            MessageUtil.send(sender, plugin, "&f/alarm teamlives <set|add|take|get|list> &8- &7Team-Leben verwalten (Premium)");
            MessageUtil.send(sender, plugin, "&f/alarm spectools <heatmap|path|kills|replay|votepanel> &8- &7Spectator-Tools (Admin)");
            MessageUtil.send(sender, plugin, "&f/alarm deadchat <status|chat|voice> [on|off|toggle] &8- &7Chat/Voice für ausgeschiedene Spieler steuern");
            MessageUtil.send(sender, plugin, "&f/alarm anouncement <Titel> | <Untertitel> &8- &7Titel-Announcement an alle");
            MessageUtil.send(sender, plugin, "&f/alarm adminteam &8- &7Admin-Teamhilfe mit Erklärungen");
            MessageUtil.send(sender, plugin, "&f/alarm adminteam delete <team> &8- &7Gesamtes Team loeschen");
            MessageUtil.send(sender, plugin, "&f/alarm teammember <spieler> <team> &8- &7Spieler in bestehendes Team verschieben");
        }
    }

    /**
     * Returns true when the topic (any case) has its own help block and false otherwise, so
     * callers can fall back. Aliases such as spectatortools and deathchat map to the same block as
     * their short form.
     */
    private boolean sendContextHelp(CommandSender sender, String topicRaw) {
        String topic = topicRaw.toLowerCase(Locale.ROOT);
        switch (topic) {
            case "team" -> {
                sendTeamHelp(sender);
                return true;
            }
            case "vote" -> {
                sendVoteHelp(sender);
                return true;
            }
            case "spectools", "spectatortools" -> {
                sendSpectatorToolsHelp(sender);
                return true;
            }
            case "deadchat", "deathchat" -> {
                MessageUtil.send(sender, plugin, "&6&lDeadchat Hilfe");
                MessageUtil.send(sender, plugin, "&f/alarm deadchat status &8- &7Zeigt aktuelle Dead-Chat/Voice-Einstellungen");
                MessageUtil.send(sender, plugin, "&f/alarm deadchat chat <on|off|toggle> &8- &7Erlaubt/verbietet Chat für ausgeschiedene Spieler");
                MessageUtil.send(sender, plugin, "&f/alarm deadchat voice <on|off|toggle> &8- &7Erlaubt/verbietet Voicechat für ausgeschiedene Spieler");
                return true;
            }
            case "scorebord", "scoreboard" -> {
                MessageUtil.send(sender, plugin, "&6&lScoreboard Layout Hilfe");
                MessageUtil.send(sender, plugin, "&f/alarm scorebord layout &8- &7Zeigt dein aktuelles Layout und alle verfügbaren Varianten");
                MessageUtil.send(sender, plugin, "&f/alarm scorebord layout <default|compact|competitive|minimal|custom> &8- &7Setzt dein persönliches Premium-Layout");
                return true;
            }
            case "adminteam" -> {
                sendAdminTeamHelp(sender);
                return true;
            }
            case "graves" -> {
                sendGravesHelp(sender);
                return true;
            }
            case "safephase" -> {
                MessageUtil.send(sender, plugin, "&6&lSafephase Hilfe");
                MessageUtil.send(sender, plugin, "&f/alarm safephase pause &8- &7Pausiert die laufende Safephase");
                MessageUtil.send(sender, plugin, "&f/alarm safephase continue &8- &7Setzt pausierte Safephase fort");
                MessageUtil.send(sender, plugin, "&f/alarm safephase skip &8- &7Beendet die Safephase sofort");
                MessageUtil.send(sender, plugin, "&f/alarm safephase set <minuten> &8- &7Setzt die Dauer für die nächste Runde");
                MessageUtil.send(sender, plugin, "&f/alarm safephase reload &8- &7Lädt Safephase-Werte neu aus der Config");
                return true;
            }
            case "border" -> {
                MessageUtil.send(sender, plugin, "&6&lBorder Hilfe");
                MessageUtil.send(sender, plugin, "&f/alarm border set-start <size> &8- &7Startgröße in Config setzen");
                MessageUtil.send(sender, plugin, "&f/alarm border set-end <size> &8- &7Endgröße in Config setzen");
                MessageUtil.send(sender, plugin, "&f/alarm border set-duration <minuten> &8- &7Shrink-Dauer setzen");
                MessageUtil.send(sender, plugin, "&f/alarm border <pause|continue|status> &8- &7Laufenden Border-Verlauf steuern");
                return true;
            }
            // A false result makes the help branch send a not-found line plus the general help,
            // and makes the "<sub> help" form run the subcommand normally.
            default -> {
                return false;
            }
        }
    }

    /**
     * Shared by both setspawn border forms. radiusIndex says where the radius sits in args, and
     * usage is the text shown when it is missing.
     */
    private boolean handleSetSpawnBorder(CommandSender sender, String[] args, int radiusIndex, String usage) {
        // The radius is missing when the array does not reach radiusIndex. For example, "/alarm
        // setspawnborder" has length 1, which is not greater than index 1.
        if (args.length <= radiusIndex) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f" + usage);
            MessageUtil.send(sender, plugin, "&7Beispiel: &f/alarm setspawn border 10 &8-> &7Border von 10 Blöcke in jede Richtung (20x20)");
            return true;
        }

        // A spawn point must exist before a border can be set around it. The check runs before the
        // number is parsed, so without a spawn even an invalid number gets this reply.
        if (!plugin.getSpawnManager().hasSpawn()) {
            MessageUtil.send(sender, plugin, "&cKein Spawnpunkt gesetzt. Nutze zuerst: &f/alarm setspawn");
            return true;
        }

        try {
            double radius = Double.parseDouble(args[radiusIndex]);
            // Zero and negative radii are refused, while fractional values are accepted.
            if (radius <= 0) {
                MessageUtil.send(sender, plugin, "&cRadius muss größer als 0 sein.");
                return true;
            }
            plugin.getSpawnManager().setSpawnBorderRadius(radius);
            // The full side length is twice the radius, truncated to int. For example, radius 10
            // shows 20x20 and radius 7.5 shows 15x15.
            MessageUtil.send(sender, plugin, 
                "&aSpawn-Border gesetzt: &f" + radius + " &aBlöcke Radius (&f" + (int)(radius * 2) + "x" + (int)(radius * 2) + " &aGesamt)");
        } catch (NumberFormatException ex) {
            MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
        }
        return true;
    }

    /**
     * Everyone sees the status and yes/no lines. Start, cancel and the list of vote types appear
     * only for admins, matching the permission check in handleVoteCommand.
     */
    private void sendVoteHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&6&lVote Hilfe");
        MessageUtil.send(sender, plugin, "&f/alarm vote status &8- &7Zeigt aktiven Vote, Restzeit, Mehrheitsziel und Cooldowns");
        MessageUtil.send(sender, plugin, "&f/alarm vote yes|no &8- &7Stimme ab (nur aktive, stimmberechtigte Spieler)");
        if (sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, "&f/alarm vote start <typ> [args] &8- &7Startet eine Abstimmung");
            MessageUtil.send(sender, plugin, "&f/alarm vote cancel &8- &7Bricht den aktiven Vote ab");
            sendVoteStartHelp(sender);
        }
    }

    /**
     * Also sent when vote start has no type or an unknown type. The dashed spellings that the
     * handler accepts are not listed.
     */
    private void sendVoteStartHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&6&lVote-Typen (Start)");
        MessageUtil.send(sender, plugin, "&f/alarm vote start event [event|random] &8- &7Startet nach Annahme direkt ein Event");
        MessageUtil.send(sender, plugin, "&f/alarm vote start skipnight &8- &7Setzt die Uhrzeit auf Tag");
        MessageUtil.send(sender, plugin, "&f/alarm vote start borderaggressive [factor] &8- &7Beschleunigt aktuellen Border-Shrink");
        MessageUtil.send(sender, plugin, "&f/alarm vote start airdrop &8- &7Spawned sofort einen Airdrop");
        MessageUtil.send(sender, plugin, "&f/alarm vote start safephaseskip &8- &7Überspringt die laufende Safephase");
        MessageUtil.send(sender, plugin, "&f/alarm vote start borderpause|borderresume &8- &7Pausiert/Fortsetzt Border-Verlauf");
    }

    /**
     * Sent by /alarm help spectools and by the handler itself when it gets no argument or the word
     * help.
     */
    private void sendSpectatorToolsHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&6&lSpectator-Tools");
        MessageUtil.send(sender, plugin, "&f/alarm spectools heatmap [limit] [world] &8- &7Zeigt Hotspots nach Aktivität");
        MessageUtil.send(sender, plugin, "&f/alarm spectools path <teamId> [points] &8- &7Zeigt letzten Team-Bewegungspfad");
        MessageUtil.send(sender, plugin, "&f/alarm spectools kills [limit] &8- &7Zeigt letzte Kill-Events");
        MessageUtil.send(sender, plugin, "&f/alarm spectools replay [index] &8- &7Teleportiert zur Kill-Replay-Position");
        MessageUtil.send(sender, plugin, "&f/alarm spectools votepanel <on|off|status> &8- &7Live-Panel für Votes");
    }

    /**
     * The 0, 1 and 2 descriptions match the names returned by getInteractionTypeName.
     */
    private void sendGravesHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&6&lGraves Hilfe");
        MessageUtil.send(sender, plugin, "&f/alarm graves info &8- &7Zeigt aktuelle Graves-Konfiguration");
        MessageUtil.send(sender, plugin, "&f/alarm graves ttl <minuten> &8- &70 = unendlich, sonst Auto-Ablauf");
        MessageUtil.send(sender, plugin, "&f/alarm graves interaction <0|1|2> &8- &70=Drop, 1=GUI, 2=GUI+Auto-Despawn");
        MessageUtil.send(sender, plugin, "&f/alarm graves access <owner|all> &8- &7Zugriff nur Owner oder alle Spieler");
    }

    /**
     * Sent from the team branch without a subcommand and from the help topics. It takes a
     * CommandSender because the help path can be reached from the console.
     */
    private void sendTeamHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&6&lTeam-Befehle");
        MessageUtil.send(sender, plugin, "&f/alarm team create <name> &8- &7Eigenes Team erstellen");
        MessageUtil.send(sender, plugin, "&f/alarm team invite <spieler> &8- &7Spieler in dein Team einladen");
        MessageUtil.send(sender, plugin, "&f/alarm team request <owner> &8- &7Teambeitritt beim Owner anfragen (nur vor Alarm)");
        MessageUtil.send(sender, plugin, "&f/alarm team allow <spieler> &8- &7Team-Anfrage annehmen (nur Owner, nur vor Alarm)");
        MessageUtil.send(sender, plugin, "&f/alarm team join <team> &8- &7Einem Team beitreten");
        MessageUtil.send(sender, plugin, "&f/alarm team leave &8- &7Eigenes Team verlassen");
        MessageUtil.send(sender, plugin, "&f/alarm team modify &8- &7GUI fuer Team-Verwaltung oeffnen");
        MessageUtil.send(sender, plugin, "&f/alarm team info &8- &7Infos zu deinem Team anzeigen");
        MessageUtil.send(sender, plugin, "&f/alarm team color <farbe> &8- &7Teamfarbe ändern");
        MessageUtil.send(sender, plugin, "&f/alarm team rename <name> &8- &7Teamnamen ändern");
        MessageUtil.send(sender, plugin, "&f/alarm team transfer <spieler> &8- &7Captain an Mitglied übertragen");
    }

    /**
     * Refuses when an alarm is already running or a countdown is pending. Unless a forced start is
     * allowed, three team checks run in order (oversized teams, players without a team, undersized
     * teams) and the first failing one is reported. Then the start runs either after the start
     * cage countdown or right away.
     */
    private boolean handleStart(CommandSender sender, boolean force) {
        if (plugin.getAlarmManager().isActive()) {
            MessageUtil.send(sender, plugin, "&cAlarm laeuft bereits.");
            return true;
        }
        if (plugin.getStartCageManager() != null && plugin.getStartCageManager().isCountdownActive()) {
            MessageUtil.send(sender, plugin, "&cDer Alarm-Countdown läuft bereits.");
            return true;
        }

        // A forced start skips the team checks only when a premium manager exists and reports
        // premium as active. For a plain start this is always false.
        boolean canBypassTeamChecks = force
            && plugin.getPremiumManager() != null
            && plugin.getPremiumManager().isPremiumActive();

        if (!canBypassTeamChecks) {
            List<String> oversized = plugin.getTeamManager().getOversizedTeamsForStart();
            if (!oversized.isEmpty()) {
                MessageUtil.send(sender, plugin, "&cAlarm kann nicht gestartet werden. Diese Teams ueberschreiten das Teamlimit: &f"
                        + String.join(", ", oversized));
                return true;
            }

            // These checks run only after the oversized check found nothing, so the sender sees
            // one problem at a time, in order.
            List<String> missing = plugin.getTeamManager().getOnlinePlayersWithoutTeamForStart();
            if (!missing.isEmpty()) {
                MessageUtil.send(sender, plugin, "&cAlarm kann nicht gestartet werden. Diese Spieler sind in keinem Team: &f"
                        + String.join(", ", missing));
                MessageUtil.send(sender, plugin, "&7Nutze &f/alarm forcestart &7nur mit Premium, um den Check zu übergehen.");
                return true;
            }

            List<String> undersized = plugin.getTeamManager().getUndersizedTeamsForStart();
            if (!undersized.isEmpty()) {
                MessageUtil.send(sender, plugin, "&cAlarm kann nicht gestartet werden. Diese Teams sind nicht voll: &f"
                        + String.join(", ", undersized));
                MessageUtil.send(sender, plugin, "&7Nutze &f/alarm forcestart &7nur mit Premium, um unfair trotzdem zu starten.");
                return true;
            }
        }

        // Reached when force was asked for without active premium, after the team checks have
        // passed. Example: /alarm forcestart without premium and with valid teams is refused here,
        // and with invalid teams it is refused earlier by the failing check.
        if (force && !canBypassTeamChecks) {
            MessageUtil.send(sender, plugin, "&c/alarm forcestart überspringt Team-Checks nur mit gültigem Premium-Key.");
            return true;
        }

        // When the start cage feature is on, the actual start is passed as a callback, so it
        // happens whenever the start cage manager invokes it rather than during this call.
        if (plugin.getStartCageManager() != null && plugin.getStartCageManager().isFeatureEnabled()) {
            boolean countdownStarted = plugin.getStartCageManager().beginCountdown(() -> completeAlarmStart(canBypassTeamChecks, sender));
            // A false result means no countdown began, so the alarm starts immediately. A refused
            // countdown never blocks the start.
            if (!countdownStarted) {
                completeAlarmStart(canBypassTeamChecks, sender);
                return true;
            }
            return true;
        }

        completeAlarmStart(canBypassTeamChecks, sender);
        return true;
    }

    /**
     * Runs either right away or later from the countdown callback. Nothing after a failed start
     * runs: playtime, lives and scoreboards stay untouched.
     */
    private void completeAlarmStart(boolean canBypassTeamChecks, CommandSender sender) {
        boolean started = plugin.getAlarmManager().start();
        if (!started) {
            // The null check lets the method run without anyone to tell. Only failure is reported
            // to the sender here; success is broadcast to everyone.
            if (sender != null) {
                MessageUtil.send(sender, plugin, "&cAlarm konnte nicht gestartet werden.");
            }
            return;
        }

        // The force notice goes out only when the team checks were actually skipped, and only
        // after the alarm manager has confirmed the start.
        if (canBypassTeamChecks) {
            NotificationUtil.broadcast(plugin, "announcements", "&c[FORCE] Alarm wurde trotz unfairer Teams gestartet.");
        }

        // Playtime is cleared and team lives are set up only after the alarm has started, so a
        // failed start leaves the previous round's values as they were.
        plugin.getPlaytimeManager().resetAllTrackedPlaytime();
        plugin.getTeamManager().initializeTeamLivesForRound();
        plugin.getScoreboardManager().applyForAllOnline();
        plugin.getScoreboardManager().refreshExternalTabIfAvailable();
        NotificationUtil.broadcast(plugin, "announcements", plugin.getConfig().getString("messages.alarm-started", "&aAlarm started."));
    }

    /**
     * Checks in order: player sender, active premium, then the word layout. With only "layout" the
     * current and available layouts are shown, and a third argument is passed to the scoreboard
     * manager to apply.
     */
    private boolean handleScoreboardLayoutCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, plugin, "&cNur Spieler können ihr Scoreboard-Layout ändern.");
            return true;
        }

        // A missing premium manager is treated like inactive premium, so the null case is refused
        // rather than crashing.
        if (plugin.getPremiumManager() == null || !plugin.getPremiumManager().isPremiumActive()) {
            MessageUtil.send(player, plugin, "&cDieses Feature ist nur mit aktivem Premium verfügbar.");
            return true;
        }

        // A missing or wrong second word shows usage together with the current and available
        // layouts, so the player still sees their options.
        if (args.length < 2 || !args[1].equalsIgnoreCase("layout")) {
            MessageUtil.send(player, plugin, "&7Benutzung: &f/alarm scorebord layout [layout]");
            MessageUtil.send(player, plugin, "&7Aktuell: &f" + plugin.getScoreboardManager().getSelectedLayoutId(player));
            MessageUtil.send(player, plugin, "&7Verfügbar: &f" + String.join("&7, &f", plugin.getScoreboardManager().getSelectableLayoutIds(player)));
            return true;
        }

        if (args.length == 2) {
            MessageUtil.send(player, plugin, "&7Aktuelles Scoreboard-Layout: &f" + plugin.getScoreboardManager().getSelectedLayoutId(player));
            MessageUtil.send(player, plugin, "&7Verfügbare Layouts: &f" + String.join("&7, &f", plugin.getScoreboardManager().getSelectableLayoutIds(player)));
            MessageUtil.send(player, plugin, "&7Setzen: &f/alarm scorebord layout <layout>");
            return true;
        }

        // The layout id is passed through as typed, and the scoreboard manager validates it and
        // returns the reply text.
        MessageUtil.send(player, plugin, plugin.getScoreboardManager().setSelectedLayout(player, args[2]));
        return true;
    }

    /**
     * help, yes, no and status are open to every sender. Everything after the permission check,
     * cancel and start, is admin only. The vote manager produces every result text.
     */
    private boolean handleVoteCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendVoteHelp(sender);
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("help")) {
            sendVoteHelp(sender);
            return true;
        }

        // Voting needs a player sender. The boolean passed on is true for yes and false for no.
        if (action.equals("yes") || action.equals("no")) {
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, plugin, "&cNur Spieler können abstimmen.");
                return true;
            }
            MessageUtil.send(sender, plugin, plugin.getVoteManager().vote(player, action.equals("yes")));
            return true;
        }

        if (action.equals("status")) {
            for (String line : plugin.getVoteManager().getStatusLines()) {
                MessageUtil.send(sender, plugin, line);
            }
            return true;
        }

        // Any word other than help, yes, no or status reaches this check, so a non-admin typing a
        // wrong word gets no-permission instead of the unknown-subcommand reply.
        if (!sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.no-permission", "&cNo permission."));
            return true;
        }

        if (action.equals("cancel")) {
            MessageUtil.send(sender, plugin, plugin.getVoteManager().cancelVote(sender));
            return true;
        }

        if (!action.equals("start")) {
            MessageUtil.send(sender, plugin, "&cUnbekannter Vote-Subcommand: &f" + action);
            sendVoteHelp(sender);
            return true;
        }

        if (args.length < 3) {
            sendVoteStartHelp(sender);
            return true;
        }

        String type = args[2].toLowerCase(Locale.ROOT);
        switch (type) {
            case "event" -> {
                // Without a fourth argument the event vote targets random, the same value that tab
                // completion offers first.
                String targetEvent = args.length >= 4 ? args[3] : "random";
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startEventVote(sender, targetEvent));
                return true;
            }
            case "skipnight", "skip-night" -> {
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startSkipNightVote(sender));
                return true;
            }
            case "borderaggressive", "border-aggressive" -> {
                // The factor stays null when omitted, and the vote manager decides what that
                // means. A value that is present but not a number stops here before any vote
                // starts.
                Double factor = null;
                if (args.length >= 4) {
                    try {
                        factor = Double.parseDouble(args[3]);
                    } catch (NumberFormatException ex) {
                        MessageUtil.send(sender, plugin, "&cFactor muss eine Zahl sein, z.B. &f0.6");
                        return true;
                    }
                }
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startBorderAggressiveVote(sender, factor));
                return true;
            }
            case "airdrop" -> {
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startAirdropVote(sender));
                return true;
            }
            case "safephaseskip", "safephase-skip" -> {
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startSafePhaseSkipVote(sender));
                return true;
            }
            case "borderpause", "border-pause" -> {
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startBorderPauseVote(sender));
                return true;
            }
            case "borderresume", "border-resume" -> {
                MessageUtil.send(sender, plugin, plugin.getVoteManager().startBorderResumeVote(sender));
                return true;
            }
            default -> {
                MessageUtil.send(sender, plugin, "&cUnbekannter Vote-Typ: &f" + type);
                sendVoteStartHelp(sender);
                return true;
            }
        }
    }

    /**
     * The premium feature check comes first, so without team lives even usage is hidden. Failed
     * lookups are signalled by Integer.MIN_VALUE returned from the team manager methods.
     */
    private boolean handleTeamLivesCommand(CommandSender sender, String[] args) {
        if (!plugin.getPremiumManager().isFeatureActive("death.team-lives.enabled")) {
            MessageUtil.send(sender, plugin, "&cTeam-Leben ist deaktiviert oder benötigt Premium.");
            return true;
        }

        if (args.length < 2) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm teamlives <set|add|take|get|list> ...");
            return true;
        }

        // Repeats the admin check already made in onCommand; as it stands, the code reaches this
        // point only for admins.
        if (!sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.no-permission", "&cNo permission."));
            return true;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "get" -> {
                if (args.length < 3) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm teamlives get <team>");
                    return true;
                }
                int lives = plugin.getTeamManager().getTeamLives(args[2]);
                // Integer.MIN_VALUE means the team id was not found. A real negative count is
                // shown as 0 by the clamp below.
                if (lives == Integer.MIN_VALUE) {
                    MessageUtil.send(sender, plugin, "&cTeam nicht gefunden.");
                    return true;
                }
                MessageUtil.send(sender, plugin, "&7Team &f" + args[2] + " &7hat &f" + Math.max(0, lives) + " &7Leben.");
                return true;
            }
            case "list" -> {
                MessageUtil.send(sender, plugin, "&6&lTeam-Leben Übersicht:");
                // Shows every team known to the team manager by name and id. Remaining lives are
                // clamped at 0 for display, just as in get.
                for (Map.Entry<String, Team> entry : plugin.getTeamManager().getTeams().entrySet()) {
                    Team team = entry.getValue();
                    MessageUtil.send(sender, plugin, "&7- &f" + team.getName() + " &8(" + team.getId() + ") &7= &f" + Math.max(0, team.getLivesRemaining()));
                }
                return true;
            }
            case "set" -> {
                if (args.length < 4) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm teamlives set <team> <leben>");
                    return true;
                }
                try {
                    int value = Integer.parseInt(args[3]);
                    // The value is not range-checked here, so a negative number goes to the team
                    // manager. The reply shows the value the manager returns, which may differ
                    // from what was typed.
                    int next = plugin.getTeamManager().setTeamLives(args[2], value);
                    if (next == Integer.MIN_VALUE) {
                        MessageUtil.send(sender, plugin, "&cTeam nicht gefunden.");
                        return true;
                    }
                    MessageUtil.send(sender, plugin, "&aTeam-Leben gesetzt: &f" + args[2] + " &7-> &f" + next);
                    return true;
                } catch (NumberFormatException ex) {
                    MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                    return true;
                }
            }
            case "add" -> {
                if (args.length < 4) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm teamlives add <team> <anzahl>");
                    return true;
                }
                try {
                    int amount = Integer.parseInt(args[3]);
                    // Negative amounts are refused for add and take, so the direction comes only
                    // from the subcommand. take passes the negated amount, for example 3 becomes
                    // -3.
                    if (amount < 0) {
                        MessageUtil.send(sender, plugin, "&cNur positive Zahlen erlaubt.");
                        return true;
                    }
                    int next = plugin.getTeamManager().adjustTeamLives(args[2], amount);
                    if (next == Integer.MIN_VALUE) {
                        MessageUtil.send(sender, plugin, "&cTeam nicht gefunden.");
                        return true;
                    }
                    MessageUtil.send(sender, plugin, "&aTeam-Leben erhöht: &f" + args[2] + " &7-> &f" + next);
                    return true;
                } catch (NumberFormatException ex) {
                    MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                    return true;
                }
            }
            case "take", "remove" -> {
                if (args.length < 4) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm teamlives take <team> <anzahl>");
                    return true;
                }
                try {
                    int amount = Integer.parseInt(args[3]);
                    if (amount < 0) {
                        MessageUtil.send(sender, plugin, "&cNur positive Zahlen erlaubt.");
                        return true;
                    }
                    int next = plugin.getTeamManager().adjustTeamLives(args[2], -amount);
                    if (next == Integer.MIN_VALUE) {
                        MessageUtil.send(sender, plugin, "&cTeam nicht gefunden.");
                        return true;
                    }
                    MessageUtil.send(sender, plugin, "&aTeam-Leben verringert: &f" + args[2] + " &7-> &f" + next);
                    return true;
                } catch (NumberFormatException ex) {
                    MessageUtil.send(sender, plugin, "&cBitte eine gültige Zahl angeben.");
                    return true;
                }
            }
            default -> {
                MessageUtil.send(sender, plugin, "&cUnbekannter Subcommand. Nutze: set, add, take, get, list");
                return true;
            }
        }
    }

    /**
     * The permission check comes before the premium check. Optional numeric arguments fall back to
     * defaults (limit 10, points 8, index 0) and are passed on without range checks, while a
     * non-numeric value stops the command.
     */
    private boolean handleSpectatorTools(CommandSender sender, String[] args) {
        if (!sender.hasPermission("minecraftalarm.admin")) {
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.no-permission", "&cNo permission."));
            return true;
        }
        if (!plugin.getPremiumManager().isFeatureActive("spectator-tools.enabled")) {
            MessageUtil.send(sender, plugin, "&cSpectator-Tools sind deaktiviert oder benötigen Premium.");
            return true;
        }

        if (args.length < 2 || args[1].equalsIgnoreCase("help")) {
            sendSpectatorToolsHelp(sender);
            return true;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "heatmap" -> {
                int limit = 10;
                if (args.length >= 3) {
                    try {
                        limit = Integer.parseInt(args[2]);
                    } catch (NumberFormatException ex) {
                        MessageUtil.send(sender, plugin, "&cLimit muss eine Zahl sein.");
                        return true;
                    }
                }
                // Without a fourth argument the world is null, and the spectator tools manager
                // decides what an unspecified world means.
                String world = args.length >= 4 ? args[3] : null;
                for (String line : plugin.getSpectatorToolsManager().getHeatmapLines(limit, world)) {
                    MessageUtil.send(sender, plugin, line);
                }
                return true;
            }
            case "path" -> {
                if (args.length < 3) {
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm spectools path <teamId> [points]");
                    return true;
                }
                int points = 8;
                if (args.length >= 4) {
                    try {
                        points = Integer.parseInt(args[3]);
                    } catch (NumberFormatException ex) {
                        MessageUtil.send(sender, plugin, "&cPoints muss eine Zahl sein.");
                        return true;
                    }
                }
                for (String line : plugin.getSpectatorToolsManager().getTeamPathLines(args[2], points)) {
                    MessageUtil.send(sender, plugin, line);
                }
                return true;
            }
            case "kills" -> {
                int limit = 10;
                if (args.length >= 3) {
                    try {
                        limit = Integer.parseInt(args[2]);
                    } catch (NumberFormatException ex) {
                        MessageUtil.send(sender, plugin, "&cLimit muss eine Zahl sein.");
                        return true;
                    }
                }
                for (String line : plugin.getSpectatorToolsManager().getRecentKillLines(limit)) {
                    MessageUtil.send(sender, plugin, line);
                }
                return true;
            }
            case "replay" -> {
                if (!(sender instanceof Player player)) {
                    MessageUtil.send(sender, plugin, "&cNur Spieler können die Replay-Kamera nutzen.");
                    return true;
                }
                // Replay moves the player to a stored kill position, so it needs a player sender.
                // Index 0 is used when no index is given.
                int index = 0;
                if (args.length >= 3) {
                    try {
                        index = Integer.parseInt(args[2]);
                    } catch (NumberFormatException ex) {
                        MessageUtil.send(sender, plugin, "&cIndex muss eine Zahl sein.");
                        return true;
                    }
                }
                MessageUtil.send(sender, plugin, plugin.getSpectatorToolsManager().teleportToKillReplay(player, index));
                return true;
            }
            case "votepanel" -> {
                if (!(sender instanceof Player player)) {
                    MessageUtil.send(sender, plugin, "&cNur Spieler können das Live-Vote-Panel nutzen.");
                    return true;
                }
                // With no third argument or with status, the current panel state is shown along
                // with the usage. Only on and off change the state.
                if (args.length < 3 || args[2].equalsIgnoreCase("status")) {
                    boolean active = plugin.getSpectatorToolsManager().isLiveVotePanelActive(player);
                    MessageUtil.send(sender, plugin, "&7Live-Vote-Panel: " + (active ? "&aAKTIV" : "&cINAKTIV"));
                    MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm spectools votepanel <on|off|status>");
                    return true;
                }
                if (args[2].equalsIgnoreCase("on")) {
                    MessageUtil.send(sender, plugin, plugin.getSpectatorToolsManager().setLiveVotePanel(player, true));
                    return true;
                }
                if (args[2].equalsIgnoreCase("off")) {
                    MessageUtil.send(sender, plugin, plugin.getSpectatorToolsManager().setLiveVotePanel(player, false));
                    return true;
                }
                MessageUtil.send(sender, plugin, "&cUnbekannter Wert. Nutze &fon&c, &foff &coder &fstatus&c.");
                return true;
            }
            default -> {
                MessageUtil.send(sender, plugin, "&cUnbekannter Subcommand. Nutze: heatmap, path, kills, replay, votepanel");
                MessageUtil.send(sender, plugin, "&7Tipp: &f/alarm spectools help");
                return true;
            }
        }
    }

    /**
     * Toggles whether eliminated players may use chat or voice by writing a config flag and saving
     * it right away. With no argument or status, both flags are shown with a default of false.
     */
    private boolean handleDeadChatCommand(CommandSender sender, String[] args) {
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            boolean chatAllowed = plugin.getConfig().getBoolean("death.chat.allow-when-dead", false);
            boolean voiceAllowed = plugin.getConfig().getBoolean("death.chat.allow-voicechat-when-dead", false);
            MessageUtil.send(sender, plugin, "&6&lDeadchat Status");
            MessageUtil.send(sender, plugin, "&7Chat für ausgeschiedene Spieler: " + (chatAllowed ? "&aAN" : "&cAUS"));
            MessageUtil.send(sender, plugin, "&7Voicechat für ausgeschiedene Spieler: " + (voiceAllowed ? "&aAN" : "&cAUS"));
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm deadchat <chat|voice> <on|off|toggle>");
            return true;
        }

        String target = args[1].toLowerCase(Locale.ROOT);
        if (!target.equals("chat") && !target.equals("voice")) {
            MessageUtil.send(sender, plugin, "&cUnbekannter Typ. Nutze &fchat&c oder &fvoice&c.");
            return true;
        }

        if (args.length < 3) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm deadchat " + target + " <on|off|toggle>");
            return true;
        }

        // chat and voice map to two config keys, and on, off or toggle decides the new value. For
        // example, toggle with the chat flag currently false writes true.
        String path = target.equals("chat") ? "death.chat.allow-when-dead" : "death.chat.allow-voicechat-when-dead";
        boolean current = plugin.getConfig().getBoolean(path, false);
        String value = args[2].toLowerCase(Locale.ROOT);
        // A boxed Boolean so that null can mark an invalid word without a separate flag.
        Boolean next;
        switch (value) {
            case "on" -> next = true;
            case "off" -> next = false;
            case "toggle" -> next = !current;
            default -> next = null;
        }

        if (next == null) {
            MessageUtil.send(sender, plugin, "&cUngültiger Wert. Nutze &fon&c, &foff &coder &ftoggle&c.");
            return true;
        }

        // The config is saved immediately, so the change survives a restart. The dead voice
        // permissions are refreshed after both chat and voice changes.
        plugin.getConfig().set(path, next);
        plugin.saveConfig();
        plugin.getDeathManager().refreshDeadVoicePermissions();

        String label = target.equals("chat") ? "Dead-Chat" : "Dead-Voicechat";
        MessageUtil.send(sender, plugin, "&a" + label + " ist jetzt " + (next ? "&aAN" : "&cAUS") + "&a.");
        return true;
    }

    private void sendAdminTeamHelp(CommandSender sender) {
        MessageUtil.send(sender, plugin, "&c&lAdmin-Team-Befehle");
        MessageUtil.send(sender, plugin, "&f/alarm adminteam <spieler> <team> &8- &7Spieler Team zuweisen; Team wird bei Bedarf erstellt");
        MessageUtil.send(sender, plugin, "&f/alarm teammember <spieler> <team> &8- &7Spieler in bestehendes Team verschieben");
        MessageUtil.send(sender, plugin, "&f/alarm adminteam ownership <team> <owner> &8- &7Team-Captain setzen");
        MessageUtil.send(sender, plugin, "&f/alarm adminteam delete <team> &8- &7Gesamtes Team loeschen");
    }

    /**
     * Returns the full id of the first application, in getAll order, whose id starts with the
     * given text (case-sensitive) or equals it ignoring case. Returns null when none match. A
     * prefix shared by several applications resolves to the first one, whatever its status.
     */
    private String findFullApplicationId(String prefix) {
        for (TeamApplication app : plugin.getApplicationManager().getAll()) {
            if (app.getId().startsWith(prefix) || app.getId().equalsIgnoreCase(prefix)) {
                return app.getId();
            }
        }
        return null;
    }

    /**
     * Shared by the nether and end subcommands. on writes true and off writes false to the given
     * config key, and the change is saved immediately. Without an argument the current value is
     * shown with a default of false.
     */
    private boolean handleWorldToggle(CommandSender sender, String[] args, String worldLabel, String configPath) {
        if (args.length < 2) {
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm " + worldLabel + " <on|off>");
            boolean current = plugin.getConfig().getBoolean(configPath, false);
            MessageUtil.send(sender, plugin, "&7Aktuell: " + (current ? "&aON" : "&cOFF"));
            return true;
        }

        String value = args[1].toLowerCase(Locale.ROOT);
        if (!value.equals("on") && !value.equals("off")) {
            MessageUtil.send(sender, plugin, "&cUngültiger Wert. Nutze &fon &coder &foff&c.");
            return true;
        }

        boolean enabled = value.equals("on");
        plugin.getConfig().set(configPath, enabled);
        plugin.saveConfig();
        // The label's first letter is capitalised for the reply. For example, nether becomes
        // Nether-Blocker.
        MessageUtil.send(sender, plugin, "&a" + Character.toUpperCase(worldLabel.charAt(0)) + worldLabel.substring(1)
                + "-Blocker ist jetzt " + (enabled ? "&aAKTIVIERT" : "&cDEAKTIVIERT") + "&a.");
        return true;
    }

    /**
     * Works like the world toggle but on the fixed key debug.enabled. status and the no-argument
     * case only show the value and never write.
     */
    private boolean handleDebugToggle(CommandSender sender, String[] args) {
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            boolean current = plugin.getConfig().getBoolean("debug.enabled", false);
            MessageUtil.send(sender, plugin, "&7Debug-Modus: " + (current ? "&aON" : "&cOFF"));
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm debug <on|off|status>");
            return true;
        }

        String value = args[1].toLowerCase(Locale.ROOT);
        if (!value.equals("on") && !value.equals("off")) {
            MessageUtil.send(sender, plugin, "&cUngültiger Wert. Nutze &fon&c, &foff &coder &fstatus&c.");
            return true;
        }

        boolean enabled = value.equals("on");
        plugin.getConfig().set("debug.enabled", enabled);
        plugin.saveConfig();
        MessageUtil.send(sender, plugin, "&aDebug-Modus ist jetzt " + (enabled ? "&aAKTIVIERT" : "&cDEAKTIVIERT") + "&a.");
        return true;
    }

    /**
     * Gated by the graves premium feature. Each setter writes a single config key and saves
     * immediately. info reads the keys with defaults: interaction 1, ttl 30 minutes, auto-drop
     * true, owner-only access.
     */
    private boolean handleGravesConfig(CommandSender sender, String[] args) {
        if (!plugin.getPremiumManager().isFeatureActive("graves.enabled")) {
            MessageUtil.send(sender, plugin, "&cGraves ist in der Config deaktiviert oder benötigt Premium.");
            return true;
        }

        if (args.length < 2 || args[1].equalsIgnoreCase("help")) {
            sendGravesHelp(sender);
            return true;
        }

        if (args[1].equalsIgnoreCase("info")) {
            MessageUtil.send(sender, plugin, "&6&lGraves Konfiguration:");
            MessageUtil.send(sender, plugin, "&7Status: &a" + (plugin.getConfig().getBoolean("graves.enabled", false) ? "ENABLED" : "DISABLED"));
            MessageUtil.send(sender, plugin, "&7Interaction-Type: &e" + getInteractionTypeName(plugin.getConfig().getInt("graves.interaction-type", 1)));
            MessageUtil.send(sender, plugin, "&7TTL: &e" + plugin.getConfig().getInt("graves.ttl-minutes", 30) + " Minuten");
            MessageUtil.send(sender, plugin, "&7Auto-Drop on Expiry: &a" + (plugin.getConfig().getBoolean("graves.auto-drop-on-expiry", true) ? "JA" : "NEIN"));
            MessageUtil.send(sender, plugin, "&7Zugriff: &e" + (plugin.getConfig().getBoolean("graves.allow-any-player-access", false) ? "ALLE SPIELER" : "NUR OWNER"));
            MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm graves <ttl|interaction|access> <value>");
            return true;
        }

        String subcommand = args[1].toLowerCase(Locale.ROOT);

        if (subcommand.equals("ttl")) {
            if (args.length < 3) {
                MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm graves ttl <minuten>&7 (0 = unendlich)");
                return true;
            }
            try {
                int minutes = Integer.parseInt(args[2]);
                // 0 is accepted and, according to the usage text, means no expiry. Only negatives
                // are refused.
                if (minutes < 0) {
                    MessageUtil.send(sender, plugin, "&cNegative Werte sind nicht erlaubt.");
                    return true;
                }
                plugin.getConfig().set("graves.ttl-minutes", minutes);
                plugin.saveConfig();
                MessageUtil.send(sender, plugin, "&aGraves TTL auf &e" + minutes + " Minuten &agesetzt.");
            } catch (NumberFormatException e) {
                MessageUtil.send(sender, plugin, "&cBitte geben Sie eine gültige Zahl ein.");
            }
            return true;
        }

        if (subcommand.equals("interaction")) {
            if (args.length < 3) {
                MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm graves interaction <0|1|2>");
                MessageUtil.send(sender, plugin, "&70 = &eDirekt Droppen");
                MessageUtil.send(sender, plugin, "&71 = &eGUI zum Auswählen");
                MessageUtil.send(sender, plugin, "&72 = &eGUI + Auto-Despawn nach Zeit");
                return true;
            }
            try {
                int type = Integer.parseInt(args[2]);
                // Only 0, 1 and 2 are accepted, the same range that getInteractionTypeName names.
                // Anything else is refused before the config is written.
                if (type < 0 || type > 2) {
                    MessageUtil.send(sender, plugin, "&cBitte wählen Sie 0, 1 oder 2.");
                    return true;
                }
                plugin.getConfig().set("graves.interaction-type", type);
                plugin.saveConfig();
                MessageUtil.send(sender, plugin, "&aGraves Interaction-Type auf &e" + getInteractionTypeName(type) + " &agesetzt.");
            } catch (NumberFormatException e) {
                MessageUtil.send(sender, plugin, "&cBitte geben Sie eine gültige Zahl ein.");
            }
            return true;
        }

        if (subcommand.equals("access")) {
            if (args.length < 3) {
                MessageUtil.send(sender, plugin, "&7Benutzung: &f/alarm graves access <owner|all>");
                return true;
            }
            String mode = args[2].toLowerCase(Locale.ROOT);
            if (!mode.equals("owner") && !mode.equals("all")) {
                MessageUtil.send(sender, plugin, "&cUngültiger Wert. Nutze &fowner &coder &fall&c.");
                return true;
            }
            // owner is stored as false and all as true on the allow-any-player-access key, the
            // same key that info reads.
            boolean allowAll = mode.equals("all");
            plugin.getConfig().set("graves.allow-any-player-access", allowAll);
            plugin.saveConfig();
            MessageUtil.send(sender, plugin, allowAll
                    ? "&aGrave-Zugriff ist jetzt für alle Spieler erlaubt."
                    : "&aGrave-Zugriff ist jetzt nur für den Owner erlaubt.");
            return true;
        }

        MessageUtil.send(sender, plugin, "&cUnbekannter Subcommand. Nutze &finfo&c, &fttl&c, &finteraction &coder &faccess&c.");
        MessageUtil.send(sender, plugin, "&7Tipp: &f/alarm graves help");
        return true;
    }

    /**
     * Turns an interaction type number into display text. Values outside 0 to 2, for example a
     * hand-edited config value of 5, are shown as Unbekannt.
     */
    private String getInteractionTypeName(int type) {
        return switch (type) {
            case 0 -> "Direktes Droppen";
            case 1 -> "GUI (Standard)";
            case 2 -> "GUI + Auto-Despawn";
            default -> "Unbekannt";
        };
    }

    /**
     * Keeps the source entries that start with the typed text, ignoring case and preserving order.
     * An empty current matches everything. For example, "A" against set, add, take returns add.
     * The result is a new mutable ArrayList.
     */
    private List<String> filter(List<String> source, String current) {
        String lower = current.toLowerCase(Locale.ROOT);
        return source.stream().filter(it -> it.toLowerCase(Locale.ROOT).startsWith(lower)).collect(Collectors.toCollection(ArrayList::new));
    }
}
