/*
 * Answers PlaceholderAPI requests under the minecraftalarm identifier by mapping each lowercased
 * parameter to live plugin state: alarm status, player counts, team counts and lives, the current
 * event, remaining dimension time, combat state, and compact team lists for the tab list. Numbered
 * footer-line parameters are served only while premium is active. They read a line from the config
 * and fill in a few percent-delimited tokens. A null player gets an empty string, and unknown
 * parameters return null.
 */
package com.zennotor.alarm.placeholder;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlarmPlaceholderExpansion extends PlaceholderExpansion {

    private final MinecraftAlarm plugin;

    public AlarmPlaceholderExpansion(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "minecraftalarm";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Returning true keeps PlaceholderAPI from unregistering this expansion when PlaceholderAPI
     * itself reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        if (player == null) {
            return "";
        }

        String lowered = params.toLowerCase();
        // A missing premium manager counts as premium being inactive.
        boolean premiumActive = plugin.getPremiumManager() != null && plugin.getPremiumManager().isPremiumActive();

        // Without premium, every footer-line request is blanked before its index is parsed.
        if (!premiumActive && lowered.startsWith("tab_footer_line_")) {
            return "";
        }

        if (lowered.startsWith("tab_footer_line_")) {
            String indexPart = lowered.substring("tab_footer_line_".length());
            try {
                int index = Integer.parseInt(indexPart);
                return getConfiguredTabPluginFooterLine(player, index);
            } catch (NumberFormatException ex) {
                return "";
            }
        }

        return switch (lowered) {
            case "alarm_state" -> plugin.getAlarmManager().isActive() ? "&aAKTIV" : "&cGESTOPPT";
            case "online" -> String.valueOf(Bukkit.getOnlinePlayers().size());
            case "max" -> String.valueOf(Bukkit.getMaxPlayers());
            case "teams_active" -> String.valueOf(plugin.getTeamManager().getTeams().values().stream()
                    .filter(t -> !t.isEliminated())
                    .count());
            case "teams_eliminated" -> String.valueOf(plugin.getTeamManager().getTeams().values().stream()
                    .filter(Team::isEliminated)
                    .count());
            case "team_status" -> plugin.getTeamManager().getTeamStatus(player);
            case "team_lives" -> plugin.getTeamManager().getTeamLivesDisplay(player);
            // Negative life counts are clamped, so -1 is shown as 0.
            case "team_lives_remaining" -> String.valueOf(Math.max(0, plugin.getTeamManager().getTeamLivesRemaining(player.getUniqueId())));
            case "current_event" -> plugin.getEventManager() != null && plugin.getEventManager().isEventActive()
                    ? plugin.getEventManager().getCurrentEventDisplayName()
                    : "-";
            case "dimension_seconds" -> {
                int remaining = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
                // The playtime manager's Integer.MAX_VALUE result means no limit and is shown as
                // UNLIMITED.
                yield remaining == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(remaining);
            }
            case "dimension_minutes" -> {
                int remaining = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
                // Integer division truncates, so 119 seconds shows as 1.
                yield remaining == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(remaining / 60);
            }
            case "dimension_time" -> {
                int remaining = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
                if (remaining == Integer.MAX_VALUE) {
                    yield "UNLIMITED";
                }
                int minutes = remaining / 60;
                int seconds = remaining % 60;
                // For example, 125 seconds gives "2m 05s".
                yield String.format(Locale.US, "%dm %02ds", minutes, seconds);
            }
            case "combat" -> plugin.getCombatManager().isInCombat(player) ? "YES" : "NO";
            case "combat_seconds" -> String.valueOf(plugin.getCombatManager().getRemainingCombatSeconds(player));
            case "tab_team_prefix" -> {
                Team team = plugin.getTeamManager().getTeam(player.getUniqueId());
                // Builds the team color, then the bracketed name, then a reset code; a player
                // without a team gets an empty string.
                yield team == null ? "" : team.getColor() + "[" + team.getName() + "] &r";
            }
            case "tab_compact_teams" -> buildCompactTeams();
            case "tab_compact_eliminated" -> buildCompactEliminatedTeams();
            // Returning null lets PlaceholderAPI leave an unrecognised placeholder unreplaced.
            default -> null;
        };
    }

    private String getConfiguredTabPluginFooterLine(Player player, int indexOneBased) {
        // Indexes are one-based, so 0 or a negative number yields an empty line.
        if (indexOneBased <= 0) {
            return "";
        }

        List<String> configured = plugin.getConfig().getStringList("scoreboard.tab-plugin.footer-lines");
        // A missing list, or an index past its end (three configured lines and index 4), yields an
        // empty line.
        if (configured == null || configured.size() < indexOneBased) {
            return "";
        }

        String line = configured.get(indexOneBased - 1);
        int activeTeams = (int) plugin.getTeamManager().getTeams().values().stream().filter(t -> !t.isEliminated()).count();
        // Replacement is literal, so tokens not listed here stay in the line as written; active
        // teams are counted the same way as teams_active.
        line = line
                .replace("%alarm_state%", plugin.getAlarmManager().isActive() ? "&aAKTIV" : "&cGESTOPPT")
                .replace("%teams_active%", String.valueOf(activeTeams))
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%team_status%", plugin.getTeamManager().getTeamStatus(player));

        return line;
    }

    private String buildCompactTeams() {
        var activeTeams = plugin.getTeamManager().getTeams().values().stream()
                .filter(t -> !t.isEliminated())
                .sorted(Comparator.comparingLong(Team::getCreatedAt))
                .toList();

        if (activeTeams.isEmpty()) {
            return "&7Keine Teams";
        }

        boolean teamLivesEnabled = plugin.getTeamManager().isTeamLivesEnabled();

        return activeTeams.stream()
                .map(t -> {
                    if (teamLivesEnabled) {
                        // A red team named Red with 2 lives renders as "&cRed&7(2)", and entries
                        // are joined with " &8| ".
                        return t.getColor() + t.getName() + "&7(" + Math.max(0, t.getLivesRemaining()) + ")";
                    }
                    return t.getColor() + t.getName();
                })
                .collect(Collectors.joining(" &8| "));
    }

    private String buildCompactEliminatedTeams() {
        var eliminatedTeams = plugin.getTeamManager().getTeams().values().stream()
                .filter(Team::isEliminated)
                .sorted(Comparator.comparingLong(Team::getCreatedAt))
                .toList();

        if (eliminatedTeams.isEmpty()) {
            return "&8Keine";
        }

        return eliminatedTeams.stream()
                .map(t -> "&8x " + t.getName())
                .collect(Collectors.joining(" &8| "));
    }
}
