/*
 * Builds and sends each player's sidebar scoreboard, tab-list header and footer, and name-prefix
 * teams for the alarm game. A repeating scheduler task redraws every online player once per
 * second. Config flags read in reload() decide whether anything is drawn, whether an installed TAB
 * plugin or another plugin's sidebar holds output back, and whether errors are logged or rethrown.
 * For each player, updateFor picks a layout through resolvePreferredLayout, which is gated by
 * premium and stored per UUID in the data manager. It builds the lines, writes them onto a
 * brand-new Scoreboard together with the team prefixes, then refreshes the tab header and footer.
 * setSelectedLayout checks a requested layout id, saves it and redraws that player at once.
 */
package com.zennotor.alarm.scoreboard;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.MessageUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager {

    /**
     * Owning plugin, which supplies config, logger, scheduler ownership and the team, alarm,
     * border, playtime, combat, event, premium and data managers read below.
     */
    private final MinecraftAlarm plugin;
    /**
     * Handle of the repeating refresh, or null when no timer runs; startTask cancels any previous
     * one first, so at most one timer exists.
     */
    private BukkitTask updateTask;
    private boolean enabled;
    private boolean compatibilitySafeMode;
    private boolean disableWhenTabPlugin;
    private boolean skipSidebarWhenExternal;
    private boolean disableHeaderFooterWhenTabPlugin;
    /**
     * Keeps the TAB-suppression info message to one log line per reload; reload() sets it back to
     * false.
     */
    private boolean loggedExternalDisable;

    /**
     * reload() fills the flags, but the timer is not started here; startTask must be called
     * separately.
     */
    public ScoreboardManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-reads only the flags and does not restart the timer. If scoreboard.enabled turns false
     * while a timer runs, the timer keeps firing but updateFor returns at once. Defaults when keys
     * are absent: enabled, safe mode on, TAB disable off, skip external sidebar on, header/footer
     * off under TAB.
     */
    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("scoreboard.enabled", true);
        this.compatibilitySafeMode = plugin.getConfig().getBoolean("scoreboard.compatibility.safe-mode", true);
        this.disableWhenTabPlugin = plugin.getConfig().getBoolean("scoreboard.compatibility.disable-when-tab-plugin", false);
        this.skipSidebarWhenExternal = plugin.getConfig().getBoolean("scoreboard.compatibility.skip-sidebar-when-external", true);
        this.disableHeaderFooterWhenTabPlugin = plugin.getConfig().getBoolean("scoreboard.compatibility.disable-header-footer-when-tab-plugin", true);
        this.loggedExternalDisable = false;
    }

    /**
     * stopTask runs first so that repeated calls never stack timers. The method returns with no
     * timer when the scoreboard is disabled or the TAB suppression applies.
     */
    public void startTask() {
        stopTask();
        if (!enabled) return;
        if (disableWhenTabPlugin && isTabPluginActive()) {
            if (!loggedExternalDisable) {
                plugin.getLogger().info("Scoreboard task disabled due to TAB plugin compatibility setting.");
                loggedExternalDisable = true;
            }
            return;
        }

        // Runs on the main thread after a 20-tick delay and then every 20 ticks, which is once a
        // second at the normal tick rate.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                updateFor(player);
            }
        }, 20L, 20L);
    }

    /**
     * Can be called any number of times; with no timer it does nothing.
     */
    public void stopTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * One-off redraw for everyone; the TAB suppression check is left to updateFor.
     */
    public void applyForAllOnline() {
        if (!enabled) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateFor(player);
        }
    }

    /**
     * Only when an enabled TAB plugin is present, queues a console "tab reload" command for the
     * next tick on the main thread.
     */
    public void refreshExternalTabIfAvailable() {
        if (!isTabPluginActive()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tab reload"));
    }

    /**
     * Ids come back in enum declaration order; DEFAULT is always included because
     * isLayoutSelectable accepts it unconditionally.
     */
    public List<String> getSelectableLayoutIds(Player player) {
        List<String> ids = new ArrayList<>();
        for (LayoutPreset preset : LayoutPreset.values()) {
            if (isLayoutSelectable(player, preset)) {
                ids.add(preset.id);
            }
        }
        return ids;
    }

    /**
     * Falls back to "default" when premium is off, the stored id is unknown, or the stored layout
     * is no longer selectable.
     */
    public String getSelectedLayoutId(Player player) {
        return resolvePreferredLayout(player).id;
    }

    /**
     * Returns a legacy-coded German message for the player instead of throwing. The checks run in
     * order: premium, then id parsing, then selectability. Input is trimmed and matched
     * case-insensitively, so " Compact" selects COMPACT. On success the id is saved and the player
     * is redrawn at once.
     */
    public String setSelectedLayout(Player player, String rawLayoutId) {
        if (plugin.getPremiumManager() == null || !plugin.getPremiumManager().isPremiumActive()) {
            return "&cDieses Scoreboard-Layout ist nur mit Premium verfügbar.";
        }

        LayoutPreset preset = LayoutPreset.fromId(rawLayoutId);
        if (preset == null) {
            // Lists only the ids this player may pick, joined with colour codes between them, for
            // example "default&7, &fcompact" followed by the rest.
            return "&cUnbekanntes Layout. Nutze: &f" + String.join("&7, &f", getSelectableLayoutIds(player));
        }
        if (!isLayoutSelectable(player, preset)) {
            if (preset == LayoutPreset.CUSTOM) {
                return "&cDas Layout &fcustom &cbraucht &fscoreboard.premium.custom-scoreboard&c in der Config.";
            }
            return "&cDieses Layout ist aktuell nicht verfügbar.";
        }

        plugin.getDataManager().setScoreboardLayout(player.getUniqueId(), preset.id);
        updateFor(player);
        return "&aDein Scoreboard-Layout wurde auf &f" + preset.id + " &agesetzt.";
    }

    /**
     * When another plugin's sidebar is showing and skipping is on, only the tab header and footer
     * are updated and the foreign board is left in place. Otherwise a fresh Scoreboard is built on
     * every call, so lines from the previous second never need removing.
     */
    public void updateFor(Player player) {
        if (!enabled) return;
        if (disableWhenTabPlugin && isTabPluginActive()) return;
        try {
            if (skipSidebarWhenExternal && hasExternalSidebar(player)) {
                updateTabHeaderFooter(player);
                return;
            }

            Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            // The objective name "alarm" is what hasExternalSidebar uses to recognise this class's
            // own board. The "dummy" criterion means scores change only through setScore below.
            Objective objective = scoreboard.registerNewObjective(
                    "alarm",
                    "dummy",
                    MessageUtil.color(plugin.getConfig().getString("scoreboard.title", "&c&lMINECRAFT ALARM")));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);

            List<String> lines = buildLines(player);
            // Scores count down from the line count to 1, so the first built line gets the highest
            // score and sits at the top. With 3 lines the scores are 3, 2 and 1, and the suffixes
            // are ChatColor.values()[3], [2] and [1]. The modulo wraps when there are more lines
            // than ChatColor constants.
            int score = lines.size();
            for (String rawLine : lines) {
                String line = MessageUtil.color(rawLine);
                // The cut happens after colouring, so colour codes count toward the 40 characters.
                if (line.length() > 40) {
                    line = line.substring(0, 40);
                }
                // Color suffix keeps otherwise identical lines distinct as score entries
                objective.getScore(line + ChatColor.values()[score % ChatColor.values().length]).setScore(score);
                score--;
            }

            // Team prefixes and colours must be on the board before it is assigned to the player.
            applyTeamVisualTeams(scoreboard);

            player.setScoreboard(scoreboard);
            updateTabHeaderFooter(player);
        } catch (Exception ex) {
            if (!compatibilitySafeMode) {
                throw ex;
            }
            plugin.getLogger().warning("Scoreboard compatibility fallback for player " + player.getName() + ": " + ex.getMessage());
        }
    }
    
    /**
     * Returns false for no board, for the server's main scoreboard, and for a board with no
     * sidebar objective. Returns true only when a custom board shows a sidebar objective not named
     * "alarm", so this class's own board from the previous tick never counts as external.
     */
    private boolean hasExternalSidebar(Player player) {
        Scoreboard board = player.getScoreboard();
        if (board == null) return false;
        if (board == Bukkit.getScoreboardManager().getMainScoreboard()) return false;

        Objective sidebar = board.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) return false;

        return !"alarm".equals(sidebar.getName());
    }

    /**
     * Checks run in order: TAB suppression, then the premium custom-tab texts, then the built-in
     * header and footer below.
     */
    private void updateTabHeaderFooter(Player player) {
        if (disableHeaderFooterWhenTabPlugin && isTabPluginActive()) return;

        if (plugin.getPremiumManager() != null && plugin.getPremiumManager().isFeatureActive("scoreboard.premium.tab-list.custom-tab")) {
            updateTabHeaderFooterCustom(player);
            return;
        }

        // Written with section-sign codes directly, and still passed through MessageUtil.color
        // further down.
        StringBuilder header = new StringBuilder();
        header.append("§c§lMINECRAFT ALARM");

        if (plugin.getAlarmManager().isActive()) {
            header.append("  §a● AKTIV");
        } else {
            header.append("  §c● GESTOPPT");
        }

        if (plugin.getEventManager() != null && plugin.getEventManager().isEventActive()) {
            header.append("\n§6Event: §e").append(plugin.getEventManager().getCurrentEventDisplayName());
        }

        StringBuilder footer = new StringBuilder();
        
        // Both lists are sorted by creation time, oldest first, so team order stays stable from
        // one refresh to the next.
        List<Team> activeTeams = plugin.getTeamManager().getTeams().values().stream()
                .filter(t -> !t.isEliminated())
                .sorted(Comparator.comparingLong(Team::getCreatedAt))
                .toList();
        
        List<Team> eliminatedTeams = plugin.getTeamManager().getTeams().values().stream()
                .filter(Team::isEliminated)
                .sorted(Comparator.comparingLong(Team::getCreatedAt))
                .toList();
        boolean compactTeamLives = plugin.getPremiumManager() != null
                && plugin.getPremiumManager().isFeatureActive("scoreboard.premium.tab-list.compact-team-lives");

        // Compact mode puts each list on one line. For example, a red team "Red" with 2 lives and
        // "Blue" with -1 lives become "Red§7(2) §8| §rBlue§7(0)", each name led by its colour;
        // Math.max keeps negative lives at 0.
        if (compactTeamLives) {
            String compactTeams = activeTeams.isEmpty()
                    ? "§7Keine Teams"
                    : activeTeams.stream()
                            .map(t -> t.getColor() + t.getName() + "§7(" + Math.max(0, t.getLivesRemaining()) + ")")
                            .collect(java.util.stream.Collectors.joining(" §8| §r"));
            String compactEliminated = eliminatedTeams.isEmpty()
                    ? "§8Keine"
                    : eliminatedTeams.stream()
                            .map(t -> "§8✗ " + t.getName())
                            .collect(java.util.stream.Collectors.joining(" §8| "));
            footer.append("§7Teams/Leben: ").append(compactTeams).append("\n");
            footer.append("§8Raus: ").append(compactEliminated).append("\n");
        } else {
            // Full mode writes one line per team, showing the member count from size() instead of
            // lives.
            footer.append("§7§m        §r §7Teams §7§m        §r\n");
            if (!activeTeams.isEmpty()) {
                for (Team t : activeTeams) {
                    footer.append(t.getColor().toString())
                        .append("■ ")
                        .append(t.getName())
                        .append(" §7(")
                        .append(t.size())
                        .append(")\n");
                }
            } else {
                footer.append("§7Keine Teams §8(0)\n");
            }

            footer.append("\n§8§m       §r §8Eliminated §8§m       §r\n");
            if (!eliminatedTeams.isEmpty()) {
                for (Team t : eliminatedTeams) {
                    footer.append("§8✗ ").append(t.getName()).append("\n");
                }
            } else {
                footer.append("§8Keine §8(0)\n");
            }
        }
        
        String headerStr = MessageUtil.color(header.toString());
        String footerStr = MessageUtil.color(footer.toString());
        
        Component headerComp = LegacyComponentSerializer.legacySection().deserialize(headerStr);
        // Each branch ends with a newline, which is cut off here; the isEmpty guard keeps
        // substring from running on an empty string.
        Component footerComp = LegacyComponentSerializer.legacySection().deserialize(footerStr.isEmpty() ? "" : footerStr.substring(0, footerStr.length() - 1));
        
        player.sendPlayerListHeaderAndFooter(headerComp, footerComp);
    }

    /**
     * Header and footer come from config lists joined by newlines. The plugin-lines are added
     * after the footer with a newline only when both are non-blank; if the footer is blank, the
     * extra lines replace it. If both are blank, the footer stays as the blank text.
     */
    private void updateTabHeaderFooterCustom(Player player) {
        List<String> headerLines = plugin.getConfig().getStringList("scoreboard.premium.tab-list.header");
        List<String> footerLines = plugin.getConfig().getStringList("scoreboard.premium.tab-list.footer");
        List<String> pluginFooterLines = plugin.getConfig().getStringList("scoreboard.tab-footer.plugin-lines");

        String headerStr = applyTabPlaceholders(String.join("\n", headerLines), player);
        String footerStr = applyTabPlaceholders(String.join("\n", footerLines), player);

        if (pluginFooterLines != null && !pluginFooterLines.isEmpty()) {
            String extra = applyTabPlaceholders(String.join("\n", pluginFooterLines), player);
            if (!footerStr.isBlank() && !extra.isBlank()) {
                footerStr = footerStr + "\n" + extra;
            } else if (!extra.isBlank()) {
                footerStr = extra;
            }
        }

        Component headerComp = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(headerStr));
        Component footerComp = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(footerStr));
        player.sendPlayerListHeaderAndFooter(headerComp, footerComp);
    }

    /**
     * Replaces the built-in tokens first, then lets PlaceholderAPI expand the rest when it is
     * enabled. Here %alarm_state% becomes coloured German text, unlike resolvePlaceholders. An
     * exception from PlaceholderAPI is not caught in this method, so under updateFor it reaches
     * that method's safe-mode handler.
     */
    private String applyTabPlaceholders(String text, Player player) {
        text = text.replace("%alarm_state%", plugin.getAlarmManager().isActive() ? "&aAKTIV" : "&cGESTOPPT");
        
        int active = (int) plugin.getTeamManager().getTeams().values().stream().filter(t -> !t.isEliminated()).count();
        int eliminated = (int) plugin.getTeamManager().getTeams().values().stream().filter(Team::isEliminated).count();
        
        text = text.replace("%teams_active%", String.valueOf(active));
        text = text.replace("%teams_eliminated%", String.valueOf(eliminated));
        text = text.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        text = text.replace("%max%", String.valueOf(Bukkit.getMaxPlayers()));

        if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }
        
        return text;
    }

    /**
     * Maps each game team to a scoreboard team on the fresh board, so member names get a coloured
     * "[Name] " prefix. Eliminated teams are drawn in dark grey.
     */
    private void applyTeamVisualTeams(Scoreboard scoreboard) {
        List<Team> sortedActive = plugin.getTeamManager().getTeams().values().stream()
                .filter(t -> !t.isEliminated())
                .sorted(Comparator.comparingLong(Team::getCreatedAt))
                .toList();
        
        List<Team> sortedEliminated = plugin.getTeamManager().getTeams().values().stream()
                .filter(Team::isEliminated)
                .sorted(Comparator.comparingLong(Team::getCreatedAt))
                .toList();

        for (Team alarmTeam : sortedActive) {
            // Lowercased and cut to 16 characters. If that name is already registered on this
            // board, the existing team is reused, because registerNewTeam rejects a name that
            // already exists.
            String rawName = ("t_" + alarmTeam.getId()).toLowerCase();
            String boardTeamName = rawName.length() > 16 ? rawName.substring(0, 16) : rawName;
            org.bukkit.scoreboard.Team boardTeam = scoreboard.getTeam(boardTeamName);
            if (boardTeam == null) {
                boardTeam = scoreboard.registerNewTeam(boardTeamName);
            }
            // Formatting-only colours map to null, and then no team colour is set.
            NamedTextColor namedTextColor = toNamedTextColor(alarmTeam.getColor());
            if (namedTextColor != null) {
                boardTeam.color(namedTextColor);
            }
            String legacyPrefix = alarmTeam.getColor() + "[" + alarmTeam.getName() + "] " + ChatColor.RESET;
            boardTeam.prefix(LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(legacyPrefix)));

            // Only members who are online right now are added, by player name.
            for (UUID member : alarmTeam.getMembers()) {
                Player online = Bukkit.getPlayer(member);
                if (online != null && online.isOnline()) {
                    boardTeam.addEntry(online.getName());
                }
            }
        }

        int eliminatedIndex = 0;
        for (Team alarmTeam : sortedEliminated) {
            // The "z_" prefix plus a two-digit counter makes eliminated team names sort after the
            // "t_" names and keeps their creation order. For example, the fourth eliminated team
            // with id "abc" becomes "z_03_abc".
            String boardTeamName = ("z_" + String.format("%02d", eliminatedIndex) + "_" + alarmTeam.getId()).toLowerCase();
            if (boardTeamName.length() > 16) boardTeamName = boardTeamName.substring(0, 16);
            
            org.bukkit.scoreboard.Team boardTeam = scoreboard.getTeam(boardTeamName);
            if (boardTeam == null) {
                boardTeam = scoreboard.registerNewTeam(boardTeamName);
            }
            
            boardTeam.color(NamedTextColor.DARK_GRAY);
            boardTeam.prefix(LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(ChatColor.DARK_GRAY + "[" + alarmTeam.getName() + "] §8")));
            
            for (UUID member : alarmTeam.getMembers()) {
                Player online = Bukkit.getPlayer(member);
                if (online != null && online.isOnline()) {
                    boardTeam.addEntry(online.getName());
                }
            }
            eliminatedIndex++;
        }
    }

    /**
     * Precedence: a chosen CUSTOM layout with lines configured, then the other non-default
     * presets, then the config custom lines even for DEFAULT players while the custom-scoreboard
     * feature is on, and finally the default layout. resolvePreferredLayout returns CUSTOM only
     * when the premium manager exists, so the unguarded call here is reached only when it is
     * present.
     */
    private List<String> buildLines(Player player) {
        LayoutPreset selectedLayout = resolvePreferredLayout(player);

        if (selectedLayout == LayoutPreset.CUSTOM && plugin.getPremiumManager().isFeatureActive("scoreboard.premium.custom-scoreboard")) {
            List<String> configured = plugin.getConfig().getStringList("scoreboard.premium.custom-lines");
            if (!configured.isEmpty()) {
                List<String> rendered = new ArrayList<>();
                for (String line : configured) {
                    rendered.add(resolvePlaceholders(player, line));
                }
                appendFooterLines(player, rendered);
                return rendered;
            }
        }

        // If CUSTOM is chosen but its list turned out empty, the switch's default branch draws the
        // default layout.
        if (selectedLayout != LayoutPreset.DEFAULT) {
            List<String> presetLines = switch (selectedLayout) {
                case COMPACT -> buildCompactLines(player);
                case COMPETITIVE -> buildCompetitiveLines(player);
                case MINIMAL -> buildMinimalLines(player);
                default -> buildDefaultLayoutLines(player);
            };
            appendFooterLines(player, presetLines);
            return presetLines;
        }

        // A premium custom scoreboard overrides the default layout even for players who never
        // picked "custom".
        if (plugin.getPremiumManager() != null && plugin.getPremiumManager().isFeatureActive("scoreboard.premium.custom-scoreboard")) {
            List<String> configured = plugin.getConfig().getStringList("scoreboard.premium.custom-lines");
            if (!configured.isEmpty()) {
                List<String> rendered = new ArrayList<>();
                for (String line : configured) {
                    rendered.add(resolvePlaceholders(player, line));
                }
                appendFooterLines(player, rendered);
                return rendered;
            }
        }

        List<String> lines = buildDefaultLayoutLines(player);
        appendFooterLines(player, lines);
        return lines;
    }

    /**
     * Integer.MAX_VALUE from the playtime manager means no dimension limit. The border arrow
     * appears only while the alarm is active and current and target differ by more than one block.
     * For example, 500.4 and 300 show "500 → 300" because of %.0f with Locale.US. The separator
     * and title lines are added only when the border line is shown.
     */
    private List<String> buildDefaultLayoutLines(Player player) {
        List<String> lines = new ArrayList<>();
        int dimensionSeconds = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
        lines.add("&7");
        lines.add("&fAlarm: " + (plugin.getAlarmManager().isActive() ? "&aAKTIV" : "&cGESTOPPT"));
        lines.add("&fPlayer: &e" + player.getName());
        lines.add("&fTeam: &b" + plugin.getTeamManager().getTeamStatus(player));
        if (plugin.getTeamManager().isTeamLivesEnabled()) {
            lines.add("&fTeam Lives: &d" + plugin.getTeamManager().getTeamLivesDisplay(player));
        }
        if (dimensionSeconds == Integer.MAX_VALUE) {
            lines.add("&fDim Time: &aUnlimited");
        } else {
            lines.add("&fDim Time: &6" + formatDimensionTime(dimensionSeconds));
        }
        if (plugin.getConfig().getBoolean("border.show-current-in-scoreboard", true)) {
            double current = plugin.getBorderManager().getCurrentBorderSize();
            double target = plugin.getBorderManager().getTargetBorderSize();
            if (plugin.getAlarmManager().isActive() && Math.abs(current - target) > 1.0) {
                lines.add("&fBorder: &e" + String.format(Locale.US, "%.0f", current)
                        + " &7→ &c" + String.format(Locale.US, "%.0f", target));
            } else {
                lines.add("&fBorder: &e" + String.format(Locale.US, "%.0f", current));
            }
            lines.add("&8&m----------------");
            lines.add(plugin.getConfig().getString("scoreboard.title", "&c&lMINECRAFT ALARM"));
        }

        return lines;
    }

    /**
     * Team counts are taken from the whole team map, not from this player's team.
     */
    private List<String> buildCompactLines(Player player) {
        List<String> lines = new ArrayList<>();
        int dimensionSeconds = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
        long activeTeams = plugin.getTeamManager().getTeams().values().stream().filter(t -> !t.isEliminated()).count();
        long eliminatedTeams = plugin.getTeamManager().getTeams().values().stream().filter(Team::isEliminated).count();
        lines.add("&8&m----------------");
        lines.add("&c&lALARM &7| " + (plugin.getAlarmManager().isActive() ? "&aAN" : "&cAUS"));
        lines.add("&fTeam: &b" + plugin.getTeamManager().getTeamStatus(player));
        lines.add("&fAktiv: &a" + activeTeams + " &8| &fRaus: &c" + eliminatedTeams);
        lines.add("&fZeit: &6" + (dimensionSeconds == Integer.MAX_VALUE ? "Unlimited" : formatDimensionTime(dimensionSeconds)));
        if (plugin.getTeamManager().isTeamLivesEnabled()) {
            lines.add("&fLives: &d" + plugin.getTeamManager().getTeamLivesDisplay(player));
        }
        return lines;
    }

    /**
     * Unlike the default layout, the border always shows current and target, even when they are
     * equal. The safe-phase line appears only during the safe phase.
     */
    private List<String> buildCompetitiveLines(Player player) {
        List<String> lines = new ArrayList<>();
        int dimensionSeconds = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
        double currentBorder = plugin.getBorderManager().getCurrentBorderSize();
        double targetBorder = plugin.getBorderManager().getTargetBorderSize();
        lines.add("&4&lKAMPFSTATUS");
        lines.add("&8&m----------------");
        lines.add("&fSpieler: &e" + player.getName());
        lines.add("&fTeam: &b" + plugin.getTeamManager().getTeamStatus(player));
        lines.add("&fCombat: " + (plugin.getCombatManager().isInCombat(player)
                ? "&c" + plugin.getCombatManager().getRemainingCombatSeconds(player) + "s" : "&aNein"));
        lines.add("&fBorder: &e" + String.format(Locale.US, "%.0f", currentBorder) + " &7-> &c"
                + String.format(Locale.US, "%.0f", targetBorder));
        lines.add("&fPlaytime: &6" + (dimensionSeconds == Integer.MAX_VALUE ? "Unlimited" : formatDimensionTime(dimensionSeconds)));
        if (plugin.getAlarmManager().isInSafePhase()) {
            lines.add("&fSafephase: &a" + plugin.getAlarmManager().getSafePhaseRemainingSeconds() + "s");
        }
        return lines;
    }

    private List<String> buildMinimalLines(Player player) {
        List<String> lines = new ArrayList<>();
        int dimensionSeconds = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
        lines.add("&7");
        lines.add(plugin.getAlarmManager().isActive() ? "&aAlarm aktiv" : "&cAlarm gestoppt");
        lines.add("&b" + plugin.getTeamManager().getTeamStatus(player));
        lines.add(dimensionSeconds == Integer.MAX_VALUE ? "&6Zeit: Unlimited" : "&6Zeit: " + formatDimensionTime(dimensionSeconds));
        return lines;
    }

    /**
     * Adds the resolved footer lines to the given list in place; when no footer lines are
     * configured, the list is left unchanged.
     */
    private void appendFooterLines(Player player, List<String> lines) {
        List<String> footerLines = plugin.getConfig().getStringList("scoreboard.footer-lines");
        if (footerLines == null || footerLines.isEmpty()) {
            return;
        }
        for (String footerLine : footerLines) {
            lines.add(resolvePlaceholders(player, footerLine));
        }
    }

    /**
     * Shows "No Team" when the player has no team. Here %alarm_state% becomes English
     * "Active"/"Stopped" and the border uses one decimal place. For the minutes token, whole
     * minutes are computed with integer division, so 125 seconds give "2". Unlimited time gives
     * "UNLIMITED" for both numeric tokens and "Unlimited" for %dimension_time%.
     */
    private String resolvePlaceholders(Player player, String line) {
        String teamName = "No Team";
        Team team = plugin.getTeamManager().getTeam(player.getUniqueId());
        if (team != null) {
            teamName = team.getName();
        }

        String result = line
                .replace("%player%", player.getName())
                .replace("%team%", teamName)
                .replace("%team_lives%", plugin.getTeamManager().getTeamLivesDisplay(player))
                .replace("%combat_seconds%", String.valueOf(plugin.getCombatManager().getRemainingCombatSeconds(player)))
                .replace("%alarm_state%", plugin.getAlarmManager().isActive() ? "Active" : "Stopped")
                .replace("%border_current%", String.format(Locale.US, "%.1f", plugin.getBorderManager().getCurrentBorderSize()))
                .replace("%teams_active%", String.valueOf(plugin.getTeamManager().getTeams().values().stream().filter(t -> !t.isEliminated()).count()))
                .replace("%teams_eliminated%", String.valueOf(plugin.getTeamManager().getTeams().values().stream().filter(Team::isEliminated).count()));
        int dimensionSeconds = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
        String dimensionText = dimensionSeconds == Integer.MAX_VALUE ? "Unlimited" : formatDimensionTime(dimensionSeconds);
        result = result
                .replace("%dimension_seconds%", dimensionSeconds == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(dimensionSeconds))
                .replace("%dimension_minutes%", dimensionSeconds == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(dimensionSeconds / 60))
                .replace("%dimension_time%", dimensionText);
        // If PlaceholderAPI throws, the exception is dropped and the line keeps only the built-in
        // replacements.
        if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                result = PlaceholderAPI.setPlaceholders(player, result);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Minutes are not rolled into hours: 125 gives "2m 05s" and 3600 gives "60m 00s".
     */
    private String formatDimensionTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%dm %02ds", minutes, seconds);
    }

    /**
     * Only the 16 colour constants map to a value; formatting constants such as BOLD or RESET give
     * null, which callers must check.
     */
    private NamedTextColor toNamedTextColor(ChatColor color) {
        return switch (color) {
            case BLACK -> NamedTextColor.BLACK;
            case DARK_BLUE -> NamedTextColor.DARK_BLUE;
            case DARK_GREEN -> NamedTextColor.DARK_GREEN;
            case DARK_AQUA -> NamedTextColor.DARK_AQUA;
            case DARK_RED -> NamedTextColor.DARK_RED;
            case DARK_PURPLE -> NamedTextColor.DARK_PURPLE;
            case GOLD -> NamedTextColor.GOLD;
            case GRAY -> NamedTextColor.GRAY;
            case DARK_GRAY -> NamedTextColor.DARK_GRAY;
            case BLUE -> NamedTextColor.BLUE;
            case GREEN -> NamedTextColor.GREEN;
            case AQUA -> NamedTextColor.AQUA;
            case RED -> NamedTextColor.RED;
            case LIGHT_PURPLE -> NamedTextColor.LIGHT_PURPLE;
            case YELLOW -> NamedTextColor.YELLOW;
            case WHITE -> NamedTextColor.WHITE;
            default -> null;
        };
    }

    /**
     * Looks for an enabled plugin named "TAB", ignoring case. updateFor calls this on every
     * redraw, so the plugin list is scanned once per player per second.
     */
    private boolean isTabPluginActive() {
        for (Plugin installed : plugin.getServer().getPluginManager().getPlugins()) {
            if (!installed.isEnabled()) continue;
            if ("TAB".equalsIgnoreCase(installed.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any stored id that is missing from the enum or no longer selectable falls back to DEFAULT,
     * so a saved choice drops back silently when premium or the custom config goes away.
     */
    private LayoutPreset resolvePreferredLayout(Player player) {
        if (plugin.getPremiumManager() == null || !plugin.getPremiumManager().isPremiumActive()) {
            return LayoutPreset.DEFAULT;
        }
        LayoutPreset preset = LayoutPreset.fromId(plugin.getDataManager().getScoreboardLayout(player.getUniqueId()));
        if (preset == null || !isLayoutSelectable(player, preset)) {
            return LayoutPreset.DEFAULT;
        }
        return preset;
    }

    /**
     * DEFAULT is always allowed, and every other preset needs premium. CUSTOM also needs the
     * custom-scoreboard feature and at least one configured custom line; COMPACT, COMPETITIVE and
     * MINIMAL need nothing more.
     */
    private boolean isLayoutSelectable(Player player, LayoutPreset preset) {
        if (preset == LayoutPreset.DEFAULT) {
            return true;
        }
        if (plugin.getPremiumManager() == null || !plugin.getPremiumManager().isPremiumActive()) {
            return false;
        }
        if (preset == LayoutPreset.CUSTOM) {
            return plugin.getPremiumManager().isFeatureActive("scoreboard.premium.custom-scoreboard")
                    && !plugin.getConfig().getStringList("scoreboard.premium.custom-lines").isEmpty();
        }
        return true;
    }

    /**
     * Lowercase ids are what the data manager stores and what players type.
     */
    private enum LayoutPreset {
        DEFAULT("default"),
        COMPACT("compact"),
        COMPETITIVE("competitive"),
        MINIMAL("minimal"),
        CUSTOM("custom");

        private final String id;

        LayoutPreset(String id) {
            this.id = id;
        }

        /**
         * A null id, meaning none was ever stored, maps to DEFAULT. Input is trimmed and compared
         * ignoring case, and an unknown id returns null, which callers turn into DEFAULT or an
         * error message.
         */
        private static LayoutPreset fromId(String rawId) {
            if (rawId == null) {
                return DEFAULT;
            }
            for (LayoutPreset preset : values()) {
                if (preset.id.equalsIgnoreCase(rawId.trim())) {
                    return preset;
                }
            }
            return null;
        }
    }

}
