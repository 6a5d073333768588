/*
 * Persists plugin state in four YAML files in the plugin data folder: players, teams, events and
 * applications. initialize must run first: it creates the folder and any missing files, then loads
 * each file into an in-memory FileConfiguration that the getters and setters read and write.
 * Per-player values sit under a category path keyed by UUID, and each setter rewrites its whole
 * file at once, while saveAll flushes all four. Teams and applications are rewritten wholesale
 * from the given collections and rebuilt into maps on load, skipping unparsable UUIDs and filling
 * missing fields with defaults.
 */
package com.zennotor.alarm.data;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.ApplicationStatus;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.model.TeamApplication;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataManager {
    private final MinecraftAlarm plugin;

    /**
     * These stay null until initialize runs, so any read or write before that throws a
     * NullPointerException.
     */
    private File playersFile;
    private File teamsFile;
    private File eventsFile;
    private File applicationsFile;

    private FileConfiguration playersData;
    private FileConfiguration teamsData;
    private FileConfiguration eventsData;
    private FileConfiguration applicationsData;

    public DataManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // A failed mkdirs is only logged, and initialization carries on.
        if (!plugin.getDataFolder().exists()) {
            boolean created = plugin.getDataFolder().mkdirs();
            if (!created) {
                plugin.getLogger().warning("Failed to create plugin data folder.");
            }
        }

        playersFile = new File(plugin.getDataFolder(), "players.yml");
        teamsFile = new File(plugin.getDataFolder(), "teams.yml");
        eventsFile = new File(plugin.getDataFolder(), "events.yml");
        applicationsFile = new File(plugin.getDataFolder(), "applications.yml");

        createIfMissing(playersFile);
        createIfMissing(teamsFile);
        createIfMissing(eventsFile);
        createIfMissing(applicationsFile);

        // Loading runs even if creating the file failed. An empty or unreadable file yields an
        // empty configuration, so every getter returns its default.
        playersData = YamlConfiguration.loadConfiguration(playersFile);
        teamsData = YamlConfiguration.loadConfiguration(teamsFile);
        eventsData = YamlConfiguration.loadConfiguration(eventsFile);
        applicationsData = YamlConfiguration.loadConfiguration(applicationsFile);
    }

    /**
     * IO errors are logged as severe and never rethrown, so initialize always continues to the
     * loading step.
     */
    private void createIfMissing(File file) {
        if (file.exists()) {
            return;
        }

        try {
            if (!file.createNewFile()) {
                plugin.getLogger().warning("Could not create file: " + file.getName());
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Error creating file " + file.getName() + ": " + exception.getMessage());
        }
    }

    public void saveAll() {
        save(playersData, playersFile);
        save(teamsData, teamsFile);
        save(eventsData, eventsFile);
        save(applicationsData, applicationsFile);
    }

    /**
     * Errors are logged, not thrown, so callers cannot tell whether the write reached disk; the
     * in-memory values stay changed either way.
     */
    private void save(FileConfiguration configuration, File file) {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save " + file.getName() + ": " + exception.getMessage());
        }
    }

    public boolean isDead(UUID uuid) {
        // The key is deaths.<uuid>, and a player with no entry counts as not dead.
        return playersData.getBoolean("deaths." + uuid, false);
    }

    public void setDead(UUID uuid, boolean dead) {
        playersData.set("deaths." + uuid, dead);
        save(playersData, playersFile);
    }

    public boolean isEliminated(UUID uuid) {
        return playersData.getBoolean("eliminated." + uuid, false);
    }

    public void setEliminated(UUID uuid, boolean eliminated) {
        playersData.set("eliminated." + uuid, eliminated);
        save(playersData, playersFile);
    }

    /**
     * Setting a parent section to null removes every UUID entry under deaths and eliminated in one
     * step.
     */
    public void resetAllDeathAndEliminationFlags() {
        playersData.set("deaths", null);
        playersData.set("eliminated", null);
        save(playersData, playersFile);
    }

    public boolean hasPenalty(UUID uuid) {
        return playersData.getBoolean("penalties." + uuid, false);
    }

    public void setPenalty(UUID uuid, boolean value) {
        playersData.set("penalties." + uuid, value);
        save(playersData, playersFile);
    }

    public void setNickname(UUID uuid, String nickname) {
        playersData.set("nicknames." + uuid, nickname);
        save(playersData, playersFile);
    }

    public String getNickname(UUID uuid) {
        // Returns null when no nickname is stored.
        return playersData.getString("nicknames." + uuid);
    }

    public void clearNickname(UUID uuid) {
        playersData.set("nicknames." + uuid, null);
        save(playersData, playersFile);
    }

    /**
     * Playtime is bucketed by today's ISO local date under playtime.<date>.<uuid>.<dimension>, so
     * after midnight the same player reads 0 until new seconds are stored.
     */
    public int getDimensionSeconds(UUID uuid, String dimensionKey) {
        String date = LocalDate.now().toString();
        return playersData.getInt("playtime." + date + "." + uuid + "." + dimensionKey, 0);
    }

    /**
     * The date is computed again here, so a read just before midnight and a write just after it
     * land on different days.
     */
    public void setDimensionSeconds(UUID uuid, String dimensionKey, int seconds) {
        String date = LocalDate.now().toString();
        playersData.set("playtime." + date + "." + uuid + "." + dimensionKey, seconds);
        save(playersData, playersFile);
    }

    public long getLastAirdropTimestamp() {
        return eventsData.getLong("airdrop.last-timestamp", 0L);
    }

    public void setLastAirdropTimestamp(long timestamp) {
        eventsData.set("airdrop.last-timestamp", timestamp);
        save(eventsData, eventsFile);
    }

    // Sound-Management
    public boolean hasSoundEnabled(UUID uuid) {
        // Players without an entry have sound enabled.
        return playersData.getBoolean("sound-enabled." + uuid, true);
    }

    public void setSoundEnabled(UUID uuid, boolean enabled) {
        playersData.set("sound-enabled." + uuid, enabled);
        save(playersData, playersFile);
    }

    // Scoreboard-Layout-Management
    public String getScoreboardLayout(UUID uuid) {
        // Players without an entry get the layout id "default".
        return playersData.getString("scoreboard-layout." + uuid, "default");
    }

    public void setScoreboardLayout(UUID uuid, String layoutId) {
        playersData.set("scoreboard-layout." + uuid, layoutId);
        save(playersData, playersFile);
    }

    /**
     * Removes stored playtime for every date and every player.
     */
    public void resetAllDimensionPlaytime() {
        playersData.set("playtime", null);
        save(playersData, playersFile);
    }

    public void saveTeams(Map<String, Team> teams) {
        // Clearing the section first deletes teams that are missing from the map. The path comes
        // from team.getId(), and the map keys are not used.
        teamsData.set("teams", null);
        for (Team team : teams.values()) {
            String base = "teams." + team.getId();
            teamsData.set(base + ".name", team.getName());
            teamsData.set(base + ".eliminated", team.isEliminated());
            // A null captain removes the key, and loadTeams then promotes a member.
            teamsData.set(base + ".captain", team.getCaptain() == null ? null : team.getCaptain().toString());
            teamsData.set(base + ".color", team.getColorName());
            teamsData.set(base + ".created-at", team.getCreatedAt());
            teamsData.set(base + ".lives-remaining", team.getLivesRemaining());
            List<String> members = team.getMembers().stream().map(UUID::toString).toList();
            teamsData.set(base + ".members", members);
        }
        save(teamsData, teamsFile);
    }

    public Map<String, Team> loadTeams() {
        Map<String, Team> loaded = new HashMap<>();
        ConfigurationSection section = teamsData.getConfigurationSection("teams");
        if (section == null) {
            return loaded;
        }

        for (String teamId : section.getKeys(false)) {
            String base = "teams." + teamId;
            // Defaults for absent fields: the name falls back to the team id, the color to RED,
            // and lives-remaining to -1.
            String name = teamsData.getString(base + ".name", teamId);
            boolean eliminated = teamsData.getBoolean(base + ".eliminated", false);
            Team team = new Team(teamId, name);
            team.setEliminated(eliminated);
            team.setColorName(teamsData.getString(base + ".color", "RED"));
            team.setCreatedAt(teamsData.getLong(base + ".created-at", 0L));
            team.setLivesRemaining(teamsData.getInt(base + ".lives-remaining", -1));

            String captainRaw = teamsData.getString(base + ".captain");
            if (captainRaw != null) {
                try {
                    team.setCaptain(UUID.fromString(captainRaw));
                } catch (IllegalArgumentException ignored) {
                    Bukkit.getLogger().warning("Skipping invalid captain UUID in teams.yml: " + captainRaw);
                }
            }

            for (String member : teamsData.getStringList(base + ".members")) {
                try {
                    team.addMember(UUID.fromString(member));
                } catch (IllegalArgumentException ignored) {
                    Bukkit.getLogger().warning("Skipping invalid UUID in teams.yml: " + member);
                }
            }
            // Without a valid stored captain, the first member in the member collection's
            // iteration order becomes captain; a team with no members keeps a null captain.
            if (team.getCaptain() == null && !team.getMembers().isEmpty()) {
                team.setCaptain(team.getMembers().iterator().next());
            }
            loaded.put(teamId, team);
        }
        return loaded;
    }

    public FileConfiguration getPlayersData() {
        return playersData;
    }

    public FileConfiguration getEventsData() {
        return eventsData;
    }

    // ============ APPLICATIONS ============

    public void saveApplications(Collection<TeamApplication> apps) {
        // Wholesale rewrite as in saveTeams, so applications missing from the collection disappear
        // from the file.
        applicationsData.set("applications", null);
        for (TeamApplication app : apps) {
            String base = "applications." + app.getId();
            applicationsData.set(base + ".player-name", app.getPlayerName());
            applicationsData.set(base + ".target-team", app.getTargetTeamId());
            applicationsData.set(base + ".status", app.getStatus().name());
            applicationsData.set(base + ".submitted-at", app.getSubmittedAt());
            applicationsData.set(base + ".reviewed-at", app.getReviewedAt());
            // final-team is written only when set, so on load it stays unset for those
            // applications.
            if (app.getFinalTeamId() != null) {
                applicationsData.set(base + ".final-team", app.getFinalTeamId());
            }
        }
        save(applicationsData, applicationsFile);
    }

    public Map<String, TeamApplication> loadApplications() {
        // A LinkedHashMap keeps the order in which the keys appear in the file.
        Map<String, TeamApplication> loaded = new LinkedHashMap<>();
        ConfigurationSection section = applicationsData.getConfigurationSection("applications");
        if (section == null) {
            return loaded;
        }

        for (String id : section.getKeys(false)) {
            String base = "applications." + id;
            String playerName = applicationsData.getString(base + ".player-name", "");
            String targetTeamId = applicationsData.getString(base + ".target-team", "");

            TeamApplication app = new TeamApplication(id, playerName, targetTeamId);
            // A missing status becomes PENDING, and so does an unknown one, because valueOf is
            // case-sensitive and "pending" also falls back.
            String statusRaw = applicationsData.getString(base + ".status", "PENDING");
            try {
                app.setStatus(ApplicationStatus.valueOf(statusRaw));
            } catch (IllegalArgumentException ignored) {
                app.setStatus(ApplicationStatus.PENDING);
            }
            // When the key is absent, the value already set by the TeamApplication constructor is
            // kept.
            app.setSubmittedAt(applicationsData.getLong(base + ".submitted-at", app.getSubmittedAt()));
            app.setReviewedAt(applicationsData.getLong(base + ".reviewed-at", 0L));
            String finalTeam = applicationsData.getString(base + ".final-team");
            if (finalTeam != null) {
                app.setFinalTeamId(finalTeam);
            }
            loaded.put(id, app);
        }
        return loaded;
    }
}
