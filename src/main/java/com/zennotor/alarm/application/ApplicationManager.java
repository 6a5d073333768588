/*
 * Keeps team applications in memory, keyed by a generated id, and writes them back through the
 * plugin's data manager after every change. submit creates a PENDING application. accept, reject
 * and reassign move a pending application to a final status, and the application stays in the map
 * afterwards. Accept and reassign go through the team manager and change the status only once the
 * player is actually a member of the target team. Public methods other than load and save are
 * synchronized on the manager, and save runs inside those locks.
 */
package com.zennotor.alarm.application;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.ApplicationStatus;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.model.TeamApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class ApplicationManager {

    private final MinecraftAlarm plugin;
    /**
     * Insertion order is kept, so getAll and save list applications in load order followed by
     * submission order.
     */
    private final Map<String, TeamApplication> applications = new LinkedHashMap<>();

    public ApplicationManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first makes a reload replace the map rather than merge into it, so entries
        // missing from storage disappear.
        applications.clear();
        applications.putAll(plugin.getDataManager().loadApplications());
    }

    public void save() {
        // The whole collection is written each time, not just the changed entry.
        plugin.getDataManager().saveApplications(applications.values());
    }

    /**
     * Returns null on success, otherwise an error key. For example, a 33-character name gives
     * "invalid_username" and an unknown team id gives "team_not_found". The duplicate check
     * ignores case, so a pending application from "Steve" blocks one from "steve". Accepted,
     * rejected or reassigned applications do not block a new one.
     */
    public synchronized String submit(String playerName, String targetTeamId) {
        if (playerName == null || playerName.isBlank() || playerName.length() > 32) return "invalid_username";
        if (targetTeamId == null || targetTeamId.isBlank()) return "invalid_team";
        Team team = plugin.getTeamManager().getTeamById(targetTeamId);
        if (team == null) return "team_not_found";
        for (TeamApplication app : applications.values()) {
            if (app.getPlayerName().equalsIgnoreCase(playerName) && app.getStatus() == ApplicationStatus.PENDING) {
                return "already_pending";
            }
        }
        // Dashes are stripped from a random UUID, which leaves 32 hex characters that serve as
        // both map key and application id.
        String id = UUID.randomUUID().toString().replace("-", "");
        TeamApplication application = new TeamApplication(id, playerName, targetTeamId);
        applications.put(id, application);
        save();
        return null;
    }

    /**
     * Returns a chat message with & colour codes in every case: a fixed German error text, or the
     * team manager's result text once an assignment was attempted.
     */
    public synchronized String accept(String id) {
        TeamApplication app = applications.get(id);
        if (app == null) return "&cBewerbung nicht gefunden.";
        if (app.getStatus() != ApplicationStatus.PENDING)
            return "&cDiese Bewerbung wurde bereits bearbeitet.";
        String teamId = app.getTargetTeamId();
        Team team = plugin.getTeamManager().getTeamById(teamId);
        if (team == null) return "&cZiel-Team nicht gefunden.";
        // The player is looked up by stored name, so this also covers players who are offline.
        OfflinePlayer player = Bukkit.getOfflinePlayer(app.getPlayerName());
        // Success is judged below by checking team membership afterwards, not by parsing the
        // returned text.
        String result = plugin.getTeamManager().adminAssignPlayerToTeam(player, teamId);
        // A failed assignment, e.g. to a full team, leaves the application pending.
        if (plugin.getTeamManager().getTeam(player.getUniqueId()) != team) return result;
        app.setStatus(ApplicationStatus.ACCEPTED);
        app.setFinalTeamId(teamId);
        app.setReviewedAt(System.currentTimeMillis());
        save();
        return result;
    }

    public synchronized String reject(String id) {
        TeamApplication app = applications.get(id);
        if (app == null) return "&cBewerbung nicht gefunden.";
        if (app.getStatus() != ApplicationStatus.PENDING)
            return "&cDiese Bewerbung wurde bereits bearbeitet.";
        app.setStatus(ApplicationStatus.REJECTED);
        app.setReviewedAt(System.currentTimeMillis());
        save();
        return "&aBewerbung von &f" + app.getPlayerName() + "&a wurde abgelehnt.";
    }

    /**
     * Works like accept, except the reviewer picks the team and the final status is REASSIGNED. If
     * the player does not end up in newTeamId, the application stays pending and only the team
     * manager's message is returned.
     */
    public synchronized String reassign(String id, String newTeamId) {
        TeamApplication app = applications.get(id);
        if (app == null) return "&cBewerbung nicht gefunden.";
        if (app.getStatus() != ApplicationStatus.PENDING)
            return "&cDiese Bewerbung wurde bereits bearbeitet.";
        Team team = plugin.getTeamManager().getTeamById(newTeamId);
        if (team == null) return "&cZiel-Team nicht gefunden.";
        OfflinePlayer player = Bukkit.getOfflinePlayer(app.getPlayerName());
        String result = plugin.getTeamManager().adminAssignPlayerToTeam(player, newTeamId);
        if (plugin.getTeamManager().getTeam(player.getUniqueId()) != team) return result;
        app.setStatus(ApplicationStatus.REASSIGNED);
        app.setFinalTeamId(newTeamId);
        app.setReviewedAt(System.currentTimeMillis());
        save();
        return result;
    }

    public synchronized Collection<TeamApplication> getAll() {
        // A read-only copy, so it can be iterated while the panel's threads submit or review.
        return Collections.unmodifiableCollection(new ArrayList<>(applications.values()));
    }

    /**
     * Returns null for an unknown id.
     */
    public synchronized TeamApplication getById(String id) {
        return applications.get(id);
    }

    /**
     * Picks the application with the highest submittedAt among all statuses for a
     * case-insensitively matching name, or returns null if there is none.
     */
    public synchronized TeamApplication getLatestByName(String playerName) {
        return applications.values().stream()
                .filter(a -> a.getPlayerName().equalsIgnoreCase(playerName))
                .max(Comparator.comparingLong(TeamApplication::getSubmittedAt))
                .orElse(null);
    }
}
