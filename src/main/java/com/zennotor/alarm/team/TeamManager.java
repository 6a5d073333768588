/*
 * Keeps the in-memory team state for the alarm game: teams by id, a reverse index from each player
 * to a team id, one pending invite per player, and ordered join requests per team with a
 * per-player cooldown. Player and admin commands each check preconditions and return a
 * colour-coded message string instead of throwing. When a check passes, they update the team and
 * the index together, call save, and then refresh tab-list names and scoreboards. The constructor
 * runs reload to read settings, and load replaces all teams from storage. When a team is
 * eliminated by a wipe or by running out of lives while the alarm is active, and exactly one
 * non-empty team remains, handleWin stops the alarm and celebrates.
 */
package com.zennotor.alarm.team;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.model.TeamMode;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

public class TeamManager {

    private final MinecraftAlarm plugin;
    /**
     * Teams by id; lookups from commands lowercase the id first, and the ids built by
     * sanitizeTeamId are already lowercase. Each Team's own member set is the membership record
     * that gets saved.
     */
    private final Map<String, Team> teams = new HashMap<>();
    /**
     * Reverse index from player UUID to team id. Every addMember or removeMember must be mirrored
     * here, or getTeam, isSameTeam and the fullness checks will disagree with the team's member
     * set.
     */
    private final Map<UUID, String> playerTeams = new HashMap<>();
    /**
     * At most one invite per player, so a second invite overwrites the first. Entries are dropped
     * when the player joins, is accepted, kicked or assigned, or when random assignment clears
     * everything.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>();
    /**
     * Requester UUIDs per team id, kept in insertion order so captains see requests in the order
     * they arrived. One player may sit in several teams' sets at once until they end up in any
     * team.
     */
    private final Map<String, Set<UUID>> pendingJoinRequests = new HashMap<>();

    /**
     * Epoch milliseconds before which a player may not send another join request. Expired entries
     * are kept but compare as past, and only load clears the map.
     */
    private final Map<UUID, Long> joinRequestCooldownUntil = new HashMap<>();

    private TeamMode mode;
    private boolean friendlyFire;
    private boolean lockSwitchWhileAlarmActive;
    private boolean requireInviteWhileAlarmActive;
    private boolean allowRename;
    private int joinRequestCooldownSeconds;
    private String colorMode;
    private String defaultColorName;

    private boolean teamLivesEnabled;
    private int defaultTeamLives;

    /**
     * Only settings are read here; the team maps stay empty until load is called.
     */
    public TeamManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-reads settings only and leaves the teams alone. Friendly fire and team lives come from
     * the premium manager when one exists, otherwise from config. The cooldown is clamped to at
     * least 0 (default 12 s), and default lives to at least 1, so a configured 0 becomes 1.
     */
    public void reload() {
        mode = TeamMode.fromString(plugin.getConfig().getString("team.mode", "TRIO"));
        friendlyFire = plugin.getPremiumManager() != null
                ? plugin.getPremiumManager().isFeatureActive("team.friendly-fire")
                : plugin.getConfig().getBoolean("team.friendly-fire", false);
        lockSwitchWhileAlarmActive = plugin.getConfig().getBoolean("team.lock-switch-while-alarm-active", true);
        requireInviteWhileAlarmActive = plugin.getConfig().getBoolean("team.require-invite-while-alarm-active", true);
        allowRename = plugin.getConfig().getBoolean("team.allow-rename", true);
        joinRequestCooldownSeconds = Math.max(0, plugin.getConfig().getInt("team.join-request-cooldown-seconds", 12));
        colorMode = plugin.getConfig().getString("team.color-mode", "STANDARD");
        defaultColorName = plugin.getConfig().getString("team.default-color", "RED");

        teamLivesEnabled = plugin.getPremiumManager() != null
            ? plugin.getPremiumManager().isFeatureActive("death.team-lives.enabled")
            : plugin.getConfig().getBoolean("death.team-lives.enabled", false);
        defaultTeamLives = Math.max(1, plugin.getConfig().getInt("death.team-lives.default-lives", 3));
    }

    /**
     * Clears the index, requests and cooldowns but not pendingInvites, then rebuilds the reverse
     * index from each loaded team's members. Tab prefixes are refreshed at the end so online
     * players show the loaded teams.
     */
    public void load() {
        teams.clear();
        playerTeams.clear();
        pendingJoinRequests.clear();
        joinRequestCooldownUntil.clear();

        teams.putAll(plugin.getDataManager().loadTeams());
        for (Team team : teams.values()) {
            for (UUID member : team.getMembers()) {
                playerTeams.put(member, team.getId());
            }
            // A team loaded without a captain but with members gets the first member in its set's
            // iteration order, so captain-only commands have someone who can use them.
            if (team.getCaptain() == null && !team.getMembers().isEmpty()) {
                team.setCaptain(team.getMembers().iterator().next());
            }
            // Every team gets a request set, so allowJoinRequest and the listing methods find one.
            pendingJoinRequests.putIfAbsent(team.getId(), new LinkedHashSet<>());
        }

        refreshAllTeamTabPrefixes();
    }

    /**
     * Writes the whole team map. Every mutating method calls this right after changing state, so
     * storage follows each command.
     */
    public void save() {
        plugin.getDataManager().saveTeams(teams);
    }

    /**
     * The id is derived from the name by sanitizeTeamId, and the name is kept as typed for
     * display. For example, "Red Wolves!" gives the id "redwolves". A name made only of symbols
     * falls back to the leader's name.
     */
    public String createTeam(Player leader, String teamName) {
        if (playerTeams.containsKey(leader.getUniqueId())) {
            return "&cYou are already in a team.";
        }
        String id = sanitizeTeamId(teamName, leader.getName());
        // Different names can collapse to one id: "Red Wolves" and "redwolves" both give
        // "redwolves", so the second is refused here.
        if (teams.containsKey(id)) {
            return "&cA team with this id already exists.";
        }

        Team team = new Team(id, teamName);
        team.addMember(leader.getUniqueId());
        team.setCaptain(leader.getUniqueId());
        team.setColorName(resolveInitialTeamColorName());
        teams.put(id, team);
        pendingJoinRequests.put(id, new LinkedHashSet<>());
        playerTeams.put(leader.getUniqueId(), id);
        save();
        updatePlayerTabName(leader);
        return "&aTeam " + teamName + " created.";
    }

    /**
     * Requires the inviter's team to be alive and not full and the target to be teamless. Fullness
     * is checked again in join, because the team may fill before the invite is used.
     */
    public String invite(Player inviter, Player target) {
        Team team = getTeam(inviter.getUniqueId());
        if (team == null) {
            return "&cYou are not in a team.";
        }
        if (team.isEliminated()) {
            return "&cYour team is eliminated.";
        }
        if (isTeamFull(team)) {
            return "&cYour team is full for mode " + mode.name() + ".";
        }
        if (playerTeams.containsKey(target.getUniqueId())) {
            return "&cThat player is already in a team.";
        }

        pendingInvites.put(target.getUniqueId(), team.getId());
        MessageUtil.send(target, plugin, "&eYou were invited to team " + team.getName() + ". Use /alarm team join " + team.getId());
        return "&aInvite sent to " + target.getName() + ".";
    }

    /**
     * A team id typed by the player takes priority over a pending invite unless the alarm rule
     * below discards it. A blank id counts as no id.
     */
    public String join(Player player, String explicitTeamId) {
        if (playerTeams.containsKey(player.getUniqueId())) {
            return "&cYou are already in a team.";
        }

        // While the alarm runs, only a pending invite may be used to join
        if (plugin.getAlarmManager().isActive() && requireInviteWhileAlarmActive) {
            // Dropping the typed id leaves the pending invite as the only possible source of
            // teamId below.
            explicitTeamId = null;
        }

        String inviteTeamId = pendingInvites.get(player.getUniqueId());
        String teamId = explicitTeamId;
        if (teamId == null || teamId.isBlank()) {
            teamId = inviteTeamId;
        }

        // Reached only when the alarm rule is in force and the player has no invite, so this gives
        // the alarm-specific message rather than the generic one.
        if (plugin.getAlarmManager().isActive() && requireInviteWhileAlarmActive && teamId == null) {
            return "&cW\u00e4hrend des aktiven Alarms ist ein Invite zum Joinen n\u00f6tig.";
        }

        if (teamId == null) {
            return "&cYou do not have a pending invite.";
        }

        // Lowercasing matches the sanitized keys, so "RedWolves" finds "redwolves".
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return "&cTeam not found.";
        }
        if (team.isEliminated()) {
            return "&cThis team is eliminated.";
        }
        if (isTeamFull(team)) {
            return "&cThat team is already full.";
        }

        // Membership, index, invite and every outstanding request are all cleared before save, so
        // the player cannot later be accepted into a second team.
        team.addMember(player.getUniqueId());
        playerTeams.put(player.getUniqueId(), team.getId());
        pendingInvites.remove(player.getUniqueId());
        removePendingJoinRequestFromAllTeams(player.getUniqueId());
        save();
        updatePlayerTabName(player);
        plugin.getScoreboardManager().applyForAllOnline();
        return "&aYou joined team " + team.getName() + ".";
    }

    /**
     * Allowed only before the alarm starts. The cooldown is checked before the target checks, but
     * it is only started once a request has actually been recorded, so a refused request costs no
     * waiting time.
     */
    public String requestJoin(Player requester, Player targetCaptain) {
        if (plugin.getAlarmManager().isActive()) {
            return "&cTeam-Requests sind nur vor Alarm-Start erlaubt.";
        }
        if (playerTeams.containsKey(requester.getUniqueId())) {
            return "&cDu bist bereits in einem Team.";
        }

        long now = System.currentTimeMillis();
        long cooldownUntil = joinRequestCooldownUntil.getOrDefault(requester.getUniqueId(), 0L);
        if (cooldownUntil > now) {
            // The remaining time is rounded up to whole seconds: 1500 ms left gives ceil(1.5) = 2
            // s, and 1 ms left gives 1 s.
            long remaining = (long) Math.ceil((cooldownUntil - now) / 1000.0);
            return "&cBitte warte noch &f" + remaining + "s&c, bevor du die n\u00e4chste Anfrage sendest.";
        }

        Team targetTeam = getTeam(targetCaptain.getUniqueId());
        if (targetTeam == null) {
            return "&cDieser Spieler ist in keinem Team.";
        }
        // Requests must go to the captain, because only the captain can accept them in
        // allowJoinRequest.
        if (!targetCaptain.getUniqueId().equals(targetTeam.getCaptain())) {
            return "&cDu musst den Team-Owner (Captain) anfragen.";
        }
        if (isTeamFull(targetTeam)) {
            return "&cDas Team ist bereits voll (" + mode.name() + ").";
        }
        if (requester.getUniqueId().equals(targetCaptain.getUniqueId())) {
            return "&cDu kannst dich nicht selbst anfragen.";
        }

        Set<UUID> requests = pendingJoinRequests.computeIfAbsent(targetTeam.getId(), ignored -> new LinkedHashSet<>());
        // Set.add returns false for a repeated request, which is answered without touching the
        // cooldown.
        if (!requests.add(requester.getUniqueId())) {
            return "&eDu hast bereits eine Anfrage an dieses Team geschickt.";
        }

        // A value of 0 turns the cooldown off. With the default of 12, the next request is blocked
        // until now + 12000 ms.
        if (joinRequestCooldownSeconds > 0) {
            joinRequestCooldownUntil.put(requester.getUniqueId(), now + joinRequestCooldownSeconds * 1000L);
        }

        MessageUtil.send(targetCaptain, plugin, "&e" + requester.getName() + " moechte deinem Team beitreten.");
        MessageUtil.send(targetCaptain, plugin, "&7Nutze &f/alarm team allow " + requester.getName() + " &7zum Annehmen.");
        return "&aAnfrage an Team &f" + targetTeam.getName() + " &agesendet.";
    }

    /**
     * The requester may be offline, because the lookup is by OfflinePlayer UUID. All checks run
     * first, and then the request is removed from the set, which both confirms it existed and uses
     * it up before the member is added.
     */
    public String allowJoinRequest(Player captain, OfflinePlayer requester) {
        if (plugin.getAlarmManager().isActive()) {
            return "&cTeam-Requests k\u00f6nnen nur vor Alarm-Start angenommen werden.";
        }

        Team team = getTeam(captain.getUniqueId());
        if (team == null) {
            return "&cDu bist in keinem Team.";
        }
        if (!captain.getUniqueId().equals(team.getCaptain())) {
            return "&cNur der Team-Owner kann Anfragen annehmen.";
        }
        if (requester.getUniqueId() == null) {
            return "&cSpieler konnte nicht gefunden werden.";
        }
        if (playerTeams.containsKey(requester.getUniqueId())) {
            return "&cDer Spieler ist bereits in einem Team.";
        }
        if (isTeamFull(team)) {
            return "&cDein Team ist bereits voll (" + mode.name() + ").";
        }

        Set<UUID> requests = pendingJoinRequests.get(team.getId());
        // remove returns false when no request was recorded, so this line tests for the request
        // and uses it up in one step.
        if (requests == null || !requests.remove(requester.getUniqueId())) {
            return "&cKeine offene Anfrage von diesem Spieler gefunden.";
        }

        team.addMember(requester.getUniqueId());
        playerTeams.put(requester.getUniqueId(), team.getId());
        pendingInvites.remove(requester.getUniqueId());
        removePendingJoinRequestFromAllTeams(requester.getUniqueId());
        save();

        // Tab-name update and notification need an online Player, so they are skipped for offline
        // requesters; the scoreboard refresh still runs.
        Player online = requester.getPlayer();
        if (online != null && online.isOnline()) {
            updatePlayerTabName(online);
            MessageUtil.send(online, plugin, "&aDeine Team-Anfrage wurde akzeptiert. Team: &f" + team.getName());
        }
        plugin.getScoreboardManager().applyForAllOnline();

        // getName can be null for a player the server has never seen, so the UUID is shown
        // instead.
        return "&a" + (requester.getName() == null ? requester.getUniqueId() : requester.getName()) + " &awurde deinem Team hinzugefuegt.";
    }

    /**
     * Only while the alarm is stopped. The captain cannot kick themselves, so captaincy never has
     * to move here and the team always keeps at least its captain.
     */
    public String kickMember(Player captain, OfflinePlayer target) {
        if (plugin.getAlarmManager().isActive()) {
            return "&c/alarm kick ist nur m\u00f6glich, wenn Alarm gestoppt ist.";
        }
        Team team = getTeam(captain.getUniqueId());
        if (team == null) {
            return "&cDu bist in keinem Team.";
        }
        if (!captain.getUniqueId().equals(team.getCaptain())) {
            return "&cNur der Team-Owner kann Spieler kicken.";
        }
        if (target.getUniqueId() == null) {
            return "&cSpieler konnte nicht gefunden werden.";
        }
        if (target.getUniqueId().equals(captain.getUniqueId())) {
            return "&cDu kannst dich nicht selbst kicken.";
        }
        // Checked against this team's own member set, so a captain cannot remove players from
        // other teams.
        if (!team.getMembers().contains(target.getUniqueId())) {
            return "&cDieser Spieler ist nicht in deinem Team.";
        }

        // Same clean-up as the admin paths: the team, the index, the invite and any requests, then
        // save.
        team.removeMember(target.getUniqueId());
        playerTeams.remove(target.getUniqueId());
        pendingInvites.remove(target.getUniqueId());
        removePendingJoinRequestFromAllTeams(target.getUniqueId());
        save();

        Player online = target.getPlayer();
        if (online != null && online.isOnline()) {
            updatePlayerTabName(online);
            MessageUtil.send(online, plugin, "&cDu wurdest aus Team &f" + team.getName() + " &centfernt.");
        }
        plugin.getScoreboardManager().applyForAllOnline();

        return "&a" + (target.getName() == null ? target.getUniqueId() : target.getName()) + " &awurde aus deinem Team gekickt.";
    }

    /**
     * The lock applies only while the alarm is active and the switch lock is configured. Otherwise
     * a leaving captain hands over to the first remaining member, and a team left empty is deleted
     * along with its request set.
     */
    public String leave(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "&cYou are not in a team.";
        }

        if (plugin.getAlarmManager().isActive() && lockSwitchWhileAlarmActive) {
            return "&cW\u00e4hrend des aktiven Alarms kannst du dein Team nicht verlassen.";
        }

        team.removeMember(player.getUniqueId());
        playerTeams.remove(player.getUniqueId());

        // getCaptain still holds the leaver's UUID at this point, because removeMember above does
        // not touch the captain field.
        if (player.getUniqueId().equals(team.getCaptain())) {
            team.setCaptain(team.getMembers().stream().findFirst().orElse(null));
        }

        // Deleting an empty team frees its id, so a later createTeam with the same name succeeds.
        if (team.size() == 0) {
            teams.remove(team.getId());
            pendingJoinRequests.remove(team.getId());
        }

        save();
        updatePlayerTabName(player);
        plugin.getScoreboardManager().applyForAllOnline();
        return "&cYou left your team.";
    }

    /**
     * Builds a multi-line reply joined by newline characters. Member and captain names come from
     * the offline-player cache, with the UUID or "Unknown" used when no name is known.
     */
    public String info(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "&7You are not in a team.";
        }

        StringBuilder members = new StringBuilder();
        for (UUID uuid : team.getMembers()) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            // A separator is added only before the second and later names, so no leading comma
            // appears.
            if (!members.isEmpty()) {
                members.append(", ");
            }
            members.append(offline.getName() == null ? uuid.toString() : offline.getName());
        }

        String captainName = "Unknown";
        if (team.getCaptain() != null) {
            OfflinePlayer captain = Bukkit.getOfflinePlayer(team.getCaptain());
            if (captain.getName() != null) {
                captainName = captain.getName();
            }
        }

        return "&eTeam: &f" + team.getName() + " &7(" + team.getId() + ")\n"
                + "&eMembers: &f" + members + "\n"
                + "&eCaptain: &f" + captainName + "\n"
                + "&eColor: &f" + team.getColorName() + "\n"
                + "&eEliminated: &f" + team.isEliminated();
    }

    /**
     * Two teamless players are not the same team, because a null teamA returns false.
     */
    public boolean isSameTeam(Player a, Player b) {
        String teamA = playerTeams.get(a.getUniqueId());
        String teamB = playerTeams.get(b.getUniqueId());
        return teamA != null && teamA.equals(teamB);
    }

    public boolean isSameTeam(UUID first, UUID second) {
        if (first == null || second == null) {
            return false;
        }
        String teamA = playerTeams.get(first);
        String teamB = playerTeams.get(second);
        return teamA != null && teamA.equals(teamB);
    }

    /**
     * A player with no team counts as eliminated here (true), which differs from
     * getTeamLivesRemaining's -1.
     */
    public boolean isTeamEliminated(UUID playerId) {
        Team team = getTeam(playerId);
        return team == null || team.isEliminated();
    }

    public boolean isFriendlyFireAllowed() {
        return friendlyFire;
    }

    /**
     * Returns null both for a teamless player and for an index entry whose team id is no longer in
     * teams.
     */
    public Team getTeam(UUID uuid) {
        String teamId = playerTeams.get(uuid);
        if (teamId == null) {
            return null;
        }
        return teams.get(teamId);
    }

    public boolean isCaptain(UUID uuid) {
        Team team = getTeam(uuid);
        return team != null && uuid.equals(team.getCaptain());
    }

    /**
     * Returns a read-only view of the live set, not a snapshot, so later requests show through it.
     * A null id, unknown team or empty set gives an immutable empty set.
     */
    public Set<UUID> getPendingJoinRequests(String teamId) {
        if (teamId == null) {
            return Set.of();
        }
        Set<UUID> requests = pendingJoinRequests.get(teamId.toLowerCase(Locale.ROOT));
        if (requests == null || requests.isEmpty()) {
            return Set.of();
        }
        return Collections.unmodifiableSet(requests);
    }

    /**
     * Only the team's captain gets names; anyone else gets an empty list. Order follows request
     * arrival because the set is a LinkedHashSet.
     */
    public List<String> getPendingJoinRequestNamesForCaptain(Player captain) {
        Team team = getTeam(captain.getUniqueId());
        if (team == null || !captain.getUniqueId().equals(team.getCaptain())) {
            return List.of();
        }
        Set<UUID> requests = pendingJoinRequests.get(team.getId());
        if (requests == null || requests.isEmpty()) {
            return List.of();
        }

        List<String> names = new ArrayList<>();
        for (UUID requestId : requests) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(requestId);
            names.add(player.getName() == null ? requestId.toString() : player.getName());
        }
        return names;
    }

    /**
     * Leaves out the captain, matching kickMember's refusal to kick oneself.
     */
    public List<String> getKickableMemberNames(Player captain) {
        Team team = getTeam(captain.getUniqueId());
        if (team == null || !captain.getUniqueId().equals(team.getCaptain())) {
            return List.of();
        }

        List<String> names = new ArrayList<>();
        for (UUID member : team.getMembers()) {
            if (member.equals(captain.getUniqueId())) {
                continue;
            }
            OfflinePlayer player = Bukkit.getOfflinePlayer(member);
            names.add(player.getName() == null ? member.toString() : player.getName());
        }
        return names;
    }

    /**
     * Goes through online players rather than teams, so captains who are offline are not listed.
     */
    public List<String> getOnlineCaptainNames() {
        List<String> captains = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (isCaptain(online.getUniqueId())) {
                captains.add(online.getName());
            }
        }
        return captains;
    }

    /**
     * The map is read-only, but the Team objects in it are the live ones and can still be changed
     * through their own setters.
     */
    public Map<String, Team> getTeams() {
        return Collections.unmodifiableMap(teams);
    }

    public Set<String> getTeamIds() {
        return Collections.unmodifiableSet(teams.keySet());
    }

    /**
     * For a mode with a limit of 3 and two members, this gives "Name (2/3)". An unlimited mode
     * (Integer.MAX_VALUE) shows "INF" as the limit.
     */
    public String getTeamStatus(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "No Team";
        }
        if (team.isEliminated()) {
            return team.getName() + " (ELIMINATED)";
        }
        String limit = mode.getMaxSize() == Integer.MAX_VALUE ? "INF" : String.valueOf(mode.getMaxSize());
        return team.getName() + " (" + team.size() + "/" + limit + ")";
    }

    /**
     * Captain-only. The colour name is uppercased, so "red" and "Red" both parse. An unknown name
     * is caught from valueOf, and isColor rejects format codes such as BOLD. The enum name is
     * stored, and all tab names refresh because every member's prefix changes.
     */
    public String setTeamColor(Player player, String colorName) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "&cYou are not in a team.";
        }
        if (team.getCaptain() == null || !team.getCaptain().equals(player.getUniqueId())) {
            return "&cNur der Team-Captain kann die Farbe \u00e4ndern.";
        }

        ChatColor color;
        try {
            color = ChatColor.valueOf(colorName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return "&cUng\u00fcltige Farbe. Beispiele: RED, GREEN, YELLOW, AQUA.";
        }

        if (!color.isColor()) {
            return "&cBitte eine normale Farbe w\u00e4hlen (kein Formatcode).";
        }

        team.setColorName(color.name());
        save();
        refreshAllTeamTabPrefixes();
        plugin.getScoreboardManager().applyForAllOnline();
        return "&aTeamfarbe wurde auf " + color.name() + " gesetzt.";
    }

    /**
     * Changes only the display name, with a limit of 24 characters; the team id stays the same, so
     * invites and commands using the old id keep working.
     */
    public String renameTeam(Player player, String newName) {
        if (!allowRename) {
            return "&cTeam-Umbenennung ist deaktiviert.";
        }

        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "&cDu bist in keinem Team.";
        }
        if (!player.getUniqueId().equals(team.getCaptain())) {
            return "&cNur der Team-Captain kann das Team umbenennen.";
        }
        if (newName == null || newName.isBlank()) {
            return "&cBitte einen g\u00fcltigen Namen angeben.";
        }
        if (newName.length() > 24) {
            return "&cDer Teamname darf maximal 24 Zeichen lang sein.";
        }

        team.setName(newName);
        save();
        refreshAllTeamTabPrefixes();
        plugin.getScoreboardManager().applyForAllOnline();
        return "&aTeam wurde in &f" + newName + "&a umbenannt.";
    }

    /**
     * Here the new captain must be an online Player. The membership check comes before the self
     * check, so naming yourself gets "already captain".
     */
    public String transferOwnership(Player player, Player newCaptain) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "&cDu bist in keinem Team.";
        }
        if (!player.getUniqueId().equals(team.getCaptain())) {
            return "&cNur der aktuelle Team-Captain kann die Ownership uebertragen.";
        }
        if (!team.getMembers().contains(newCaptain.getUniqueId())) {
            return "&c" + newCaptain.getName() + " ist nicht in deinem Team.";
        }
        if (newCaptain.getUniqueId().equals(player.getUniqueId())) {
            return "&cDu bist bereits Captain.";
        }
        team.setCaptain(newCaptain.getUniqueId());
        save();
        MessageUtil.send(newCaptain, plugin, "&aDir wurde die Team-Ownership von &f" + team.getName() + "&a uebertragen.");
        return "&aDie Team-Ownership wurde auf &f" + newCaptain.getName() + "&a uebertragen.";
    }

    /**
     * Clears each member's index entry. Online members get their list name set straight back to
     * the account name, without going through updatePlayerTabName. Invites still pointing at this
     * id later make join answer "Team not found."
     */
    public String deleteTeam(String teamId) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return "&cTeam nicht gefunden: &f" + teamId;
        }

        for (UUID member : team.getMembers()) {
            playerTeams.remove(member);
            Player online = Bukkit.getPlayer(member);
            if (online != null && online.isOnline()) {
                online.setPlayerListName(online.getName());
                MessageUtil.send(online, plugin, "&cDein Team &f" + team.getName() + " &cwurde von einem Admin geloescht.");
            }
        }
        teams.remove(team.getId());
        pendingJoinRequests.remove(team.getId());
        save();
        plugin.getScoreboardManager().applyForAllOnline();
        return "&aTeam &f" + team.getName() + " &awurde geloescht.";
    }

    /**
     * Looks the team up by the lowercased name, then by its sanitized id, and otherwise creates it
     * with the target as captain. For example, "Blue Team" misses as "blue team" and then becomes
     * the id "blueteam". A newly created team is added to the map before the checks below.
     */
    public String adminAssignPlayerToTeam(OfflinePlayer target, String teamName) {
        if (target.getUniqueId() == null) {
            return "&cSpieler konnte nicht gefunden werden.";
        }

        UUID targetId = target.getUniqueId();
        Team current = getTeam(targetId);

        Team targetTeam = teams.get(teamName.toLowerCase(Locale.ROOT));
        if (targetTeam == null) {
            String teamId = sanitizeTeamId(teamName, teamName);
            if (teams.containsKey(teamId)) {
                targetTeam = teams.get(teamId);
            } else {
                targetTeam = new Team(teamId, teamName);
                targetTeam.setCaptain(targetId);
                targetTeam.setColorName(resolveInitialTeamColorName());
                teams.put(teamId, targetTeam);
            }
        }

        // Comparison by id ignores case, so reassigning a player to the team they are already in
        // is reported rather than treated as a move.
        if (current != null && current.getId().equalsIgnoreCase(targetTeam.getId())) {
            return "&eDer Spieler ist bereits in diesem Team.";
        }
        if (isTeamFull(targetTeam)) {
            return "&cDieses Team ist bereits voll fuer den Modus " + mode.name() + ".";
        }

        // Leaving the old team follows the same rules as leave: the captain moves to the first
        // remaining member, and an emptied team is deleted.
        if (current != null) {
            current.removeMember(targetId);
            if (targetId.equals(current.getCaptain())) {
                current.setCaptain(current.getMembers().stream().findFirst().orElse(null));
            }
            if (current.size() == 0) {
                teams.remove(current.getId());
                pendingJoinRequests.remove(current.getId());
            }
        }

        // A captain is set only if the team has none, as with a team from adminCreateEmptyTeam or
        // one whose captain field is null.
        targetTeam.addMember(targetId);
        if (targetTeam.getCaptain() == null) {
            targetTeam.setCaptain(targetId);
        }
        // Teams created just above have no request set yet, so one is added here.
        pendingJoinRequests.putIfAbsent(targetTeam.getId(), new LinkedHashSet<>());
        playerTeams.put(targetId, targetTeam.getId());
        pendingInvites.remove(targetId);
        removePendingJoinRequestFromAllTeams(targetId);
        save();

        Player online = target.getPlayer();
        if (online != null && online.isOnline()) {
            updatePlayerTabName(online);
        }
        plugin.getScoreboardManager().applyForAllOnline();
        return "&a" + (target.getName() == null ? targetId.toString() : target.getName()) + " &awurde Team &f" + targetTeam.getName() + " &azugeteilt.";
    }

    /**
     * Admin path with no captain or online requirement, but the new owner must already be a
     * member.
     */
    public String adminTransferOwnership(String teamId, OfflinePlayer newOwner) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return "&cTeam nicht gefunden.";
        }
        if (newOwner.getUniqueId() == null || !team.getMembers().contains(newOwner.getUniqueId())) {
            return "&cNeuer Owner muss Mitglied des Teams sein.";
        }
        team.setCaptain(newOwner.getUniqueId());
        save();
        return "&aOwnership von Team &f" + team.getName() + " &awurde gesetzt auf &f" + (newOwner.getName() == null ? newOwner.getUniqueId() : newOwner.getName()) + "&a.";
    }

    /**
     * Unlike adminAssignPlayerToTeam, this never creates a team: the target must already exist. It
     * then hands over the exact id, so the delegate finds the team on its first lookup and repeats
     * the fullness check.
     */
    public String moveMemberToTeam(OfflinePlayer player, String targetTeamId) {
        if (player.getUniqueId() == null) {
            return "&cSpieler konnte nicht gefunden werden.";
        }
        Team target = teams.get(targetTeamId.toLowerCase(Locale.ROOT));
        if (target == null) {
            return "&cZiel-Team nicht gefunden.";
        }
        if (isTeamFull(target)) {
            return "&cZiel-Team ist bereits voll.";
        }

        return adminAssignPlayerToTeam(player, target.getId());
    }

    /**
     * Admin removal ignores the alarm switch lock that leave respects, and a null target is
     * answered rather than dereferenced.
     */
    public String adminRemovePlayerFromTeam(OfflinePlayer target) {
        if (target == null || target.getUniqueId() == null) {
            return "&cSpieler konnte nicht gefunden werden.";
        }

        UUID targetId = target.getUniqueId();
        Team current = getTeam(targetId);
        if (current == null) {
            return "&eDer Spieler ist in keinem Team.";
        }

        current.removeMember(targetId);
        playerTeams.remove(targetId);

        if (targetId.equals(current.getCaptain())) {
            current.setCaptain(current.getMembers().stream().findFirst().orElse(null));
        }
        if (current.size() == 0) {
            teams.remove(current.getId());
            pendingJoinRequests.remove(current.getId());
        }

        save();
        Player online = target.getPlayer();
        if (online != null && online.isOnline()) {
            updatePlayerTabName(online);
        }
        plugin.getScoreboardManager().applyForAllOnline();
        return "&a" + (target.getName() == null ? targetId : target.getName()) + " &awurde aus dem Team entfernt.";
    }

    /**
     * Same 24-character limit as renameTeam, but with no allowRename setting and no captain check.
     */
    public String adminRenameTeam(String teamId, String newName) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return "&cTeam nicht gefunden.";
        }
        if (newName == null || newName.isBlank()) {
            return "&cBitte einen g\u00fcltigen Namen angeben.";
        }
        if (newName.length() > 24) {
            return "&cDer Teamname darf maximal 24 Zeichen lang sein.";
        }
        team.setName(newName);
        save();
        refreshAllTeamTabPrefixes();
        plugin.getScoreboardManager().applyForAllOnline();
        return "&aTeam wurde umbenannt auf &f" + newName + "&a.";
    }

    /**
     * Same colour validation as setTeamColor, but the team is picked by id and no captain check is
     * made.
     */
    public String adminSetTeamColor(String teamId, String colorName) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return "&cTeam nicht gefunden.";
        }

        ChatColor color;
        try {
            color = ChatColor.valueOf(colorName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return "&cUng\u00fcltige Farbe. Beispiele: RED, GREEN, YELLOW, AQUA.";
        }

        if (!color.isColor()) {
            return "&cBitte eine normale Farbe w\u00e4hlen (kein Formatcode).";
        }

        team.setColorName(color.name());
        save();
        refreshAllTeamTabPrefixes();
        plugin.getScoreboardManager().applyForAllOnline();
        return "&aTeamfarbe wurde auf " + color.name() + " gesetzt.";
    }

    /**
     * Operators are skipped, so they may start a round without a team.
     */
    public List<String> getOnlinePlayersWithoutTeamForStart() {
        List<String> missing = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp()) {
                continue;
            }
            if (getTeam(online.getUniqueId()) == null) {
                missing.add(online.getName());
            }
        }
        return missing;
    }

    /**
     * Nothing is reported in unlimited mode, because no size is required. Eliminated and empty
     * teams are ignored. Entries sort case-insensitively, for example "Wolves (2/3)".
     */
    public List<String> getUndersizedTeamsForStart() {
        List<String> undersized = new ArrayList<>();
        if (mode.getMaxSize() == Integer.MAX_VALUE) {
            return undersized;
        }

        for (Team team : teams.values()) {
            if (team == null || team.isEliminated() || team.size() <= 0) {
                continue;
            }
            if (team.size() < mode.getMaxSize()) {
                undersized.add(team.getName() + " (" + team.size() + "/" + mode.getMaxSize() + ")");
            }
        }
        undersized.sort(String::compareToIgnoreCase);
        return undersized;
    }

    /**
     * Mirror of the undersized check; teams can exceed the limit through load or a mode change
     * after reload, because both bypass isTeamFull.
     */
    public List<String> getOversizedTeamsForStart() {
        List<String> oversized = new ArrayList<>();
        if (mode.getMaxSize() == Integer.MAX_VALUE) {
            return oversized;
        }

        for (Team team : teams.values()) {
            if (team == null || team.isEliminated() || team.size() <= 0) {
                continue;
            }
            if (team.size() > mode.getMaxSize()) {
                oversized.add(team.getName() + " (" + team.size() + "/" + mode.getMaxSize() + ")");
            }
        }
        oversized.sort(String::compareToIgnoreCase);
        return oversized;
    }

    public boolean isMember(UUID uuid) {
        return getTeam(uuid) != null;
    }

    /**
     * Follows the declaration order of ChatColor, with format codes filtered out; toList gives an
     * unmodifiable list.
     */
    public List<String> getColorNames() {
        return Arrays.stream(ChatColor.values())
                .filter(ChatColor::isColor)
                .map(Enum::name)
                .toList();
    }

    public void evaluateTeamWipe(Player deceased) {
        evaluateTeamWipe(deceased.getUniqueId());
    }

    /**
     * Runs after a death. A team already eliminated or a teamless player stops here, so one wipe
     * is never announced twice. The team is eliminated only when every member is marked dead in
     * the data manager.
     */
    public void evaluateTeamWipe(UUID deceasedUuid) {
        Team team = getTeam(deceasedUuid);
        if (team == null || team.isEliminated()) {
            return;
        }

        // The method reference is bound to the current data manager, and the dead check runs once
        // per member until the first living one.
        boolean allDead = isTeamWiped(team.getMembers(), plugin.getDataManager()::isDead);

        if (!allDead) {
            return;
        }

        // The flag is set before the alive-team scan below, so this team no longer counts as alive
        // there.
        team.setEliminated(true);
        for (UUID member : team.getMembers()) {
            plugin.getDeathManager().applyTeamEliminationState(member, "&cYour team has been eliminated.");
        }

        // The %team% placeholder is replaced with the display name, and a built-in default is used
        // when the config key is missing.
        String wipeMessage = plugin.getConfig().getString("death.wipe-message", "&cTeam %team% has been eliminated!");
        NotificationUtil.broadcast(plugin, "announcements", wipeMessage.replace("%team%", team.getName()));

        plugin.getDeathManager().updateSpectatorVisionLocks();

        // A winner is declared only while the alarm runs and exactly one non-empty, non-eliminated
        // team is left. If none is left, no winner is announced.
        if (plugin.getAlarmManager().isActive()) {
            List<Team> aliveTeams = teams.values().stream()
                    .filter(t -> !t.isEliminated() && !t.getMembers().isEmpty())
                    .toList();
            if (aliveTeams.size() == 1) {
                Team winner = aliveTeams.get(0);
                handleWin(winner);
            }
        }

        save();
    }

    public boolean isTeamLivesEnabled() {
        return teamLivesEnabled;
    }

    public int getDefaultTeamLives() {
        return defaultTeamLives;
    }

    /**
     * Gives each non-empty team the default lives at round start; when team lives are off, nothing
     * is changed or saved.
     */
    public void initializeTeamLivesForRound() {
        if (!teamLivesEnabled) {
            return;
        }
        for (Team team : teams.values()) {
            if (team == null || team.getMembers().isEmpty()) {
                continue;
            }
            team.setLivesRemaining(defaultTeamLives);
        }
        save();
    }

    /**
     * Uses -1 as the "lives off" marker. getTeamLivesDisplay then shows "OFF" and consumeTeamLife
     * returns -1 without counting.
     */
    public void resetTeamLivesToDefault() {
        for (Team team : teams.values()) {
            if (team == null || team.getMembers().isEmpty()) {
                continue;
            }
            team.setLivesRemaining(teamLivesEnabled ? defaultTeamLives : -1);
        }
        save();
    }

    /**
     * Returns -1 both for teamless players and for teams with lives turned off, so callers cannot
     * tell the two apart from this value.
     */
    public int getTeamLivesRemaining(UUID playerId) {
        Team team = getTeam(playerId);
        if (team == null) {
            return -1;
        }
        return team.getLivesRemaining();
    }

    /**
     * For example, 2 lives left with a default of 3 shows "2/3". A negative value shows "OFF", and
     * the max call keeps a count from showing below zero.
     */
    public String getTeamLivesDisplay(Player player) {
        Team team = getTeam(player.getUniqueId());
        if (team == null) {
            return "-";
        }
        int lives = team.getLivesRemaining();
        if (lives < 0) {
            return "OFF";
        }
        return Math.max(0, lives) + "/" + defaultTeamLives;
    }

    /**
     * Returns the lives left after the loss, never below 0: 1 becomes 0, and 0 stays 0. Returns -1
     * when the player is teamless or lives are off. Elimination is left to the caller, for example
     * through eliminateTeamFromLives.
     */
    public int consumeTeamLife(UUID deceasedUuid) {
        Team team = getTeam(deceasedUuid);
        if (team == null) {
            return -1;
        }
        int current = team.getLivesRemaining();
        if (current < 0) {
            return -1;
        }
        int next = Math.max(0, current - 1);
        team.setLivesRemaining(next);
        save();
        return next;
    }

    /**
     * Integer.MIN_VALUE marks an unknown team, because 0 and -1 are real lives values. The "off"
     * value -1 is first raised to 0, so adjusting turns lives on: -1 with delta +2 gives 2, and 1
     * with delta -5 gives 0.
     */
    public int adjustTeamLives(String teamId, int delta) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return Integer.MIN_VALUE;
        }
        int current = Math.max(0, team.getLivesRemaining());
        int next = Math.max(0, current + delta);
        team.setLivesRemaining(next);
        save();
        return next;
    }

    /**
     * Clamps at 0, so a negative value can never switch a team's lives off; only
     * resetTeamLivesToDefault sets -1.
     */
    public int setTeamLives(String teamId, int value) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return Integer.MIN_VALUE;
        }
        int next = Math.max(0, value);
        team.setLivesRemaining(next);
        save();
        return next;
    }

    /**
     * Returns the raw stored value, so -1 (off) can come back, alongside the MIN_VALUE marker for
     * an unknown team.
     */
    public int getTeamLives(String teamId) {
        Team team = teams.get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) {
            return Integer.MIN_VALUE;
        }
        return team.getLivesRemaining();
    }

    /**
     * Same sequence as evaluateTeamWipe, except every member is first marked dead in the data
     * manager, because lives ran out rather than each member having died.
     */
    public void eliminateTeamFromLives(Team team, String reasonMessage) {
        if (team == null || team.isEliminated()) {
            return;
        }

        team.setEliminated(true);
        for (UUID member : team.getMembers()) {
            plugin.getDataManager().setDead(member, true);
            plugin.getDeathManager().applyTeamEliminationState(member, reasonMessage);
        }

        String wipeMessage = plugin.getConfig().getString("death.wipe-message", "&cTeam %team% has been eliminated!");
        NotificationUtil.broadcast(plugin, "announcements", wipeMessage.replace("%team%", team.getName()));

        plugin.getDeathManager().updateSpectatorVisionLocks();

        if (plugin.getAlarmManager().isActive()) {
            List<Team> aliveTeams = teams.values().stream()
                    .filter(t -> !t.isEliminated() && !t.getMembers().isEmpty())
                    .toList();
            if (aliveTeams.size() == 1) {
                Team winner = aliveTeams.get(0);
                handleWin(winner);
            }
        }

        save();
    }

    /**
     * The alarm is stopped before the configured post-alarm state is applied and before the
     * optional teleport, so those steps see a stopped alarm. Fireworks are only scheduled, so they
     * play out after this returns.
     */
    private void handleWin(Team winner) {
        NotificationUtil.broadcast(plugin, "announcements", "&6Das Team &e" + winner.getName() + " &6hat gewonnen!");
        showWinTitle(winner);
        plugin.getAlarmManager().stop();
        plugin.getDeathManager().applyConfiguredPostAlarmEndState();
        launchWinnerFireworks(winner);

        if (plugin.getConfig().getBoolean("alarm.end-actions.teleport-online-players-to-spawn", true)) {
            resetAllPlayersToPostAlarmState();
        }
    }

    /**
     * The title fades in for 300 ms, stays 3000 ms and fades out over 800 ms, and is sent to every
     * online player, not only the winners.
     */
    private void showWinTitle(Team winner) {
        Title.Times times = Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(3000), Duration.ofMillis(800));
        Component title = LegacyComponentSerializer.legacyAmpersand().deserialize("&6Team");
        Component subtitle = LegacyComponentSerializer.legacyAmpersand().deserialize("&e" + winner.getName() + " &6hat gewonnen!");
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.showTitle(Title.title(title, subtitle, times));
        }
    }

    /**
     * Each online winner gets three fireworks at 0, 12 and 24 ticks. The location is read when
     * each task runs, so the fireworks follow a player who moves.
     */
    private void launchWinnerFireworks(Team winner) {
        org.bukkit.Color color = toBukkitColor(winner.getColorName());
        for (UUID member : winner.getMembers()) {
            Player player = Bukkit.getPlayer(member);
            if (player == null || !player.isOnline()) {
                continue;
            }
            for (int index = 0; index < 3; index++) {
                long delay = index * 12L;
                Bukkit.getScheduler().runTaskLater(plugin, () -> spawnCelebrationFirework(player.getLocation(), color), delay);
            }
        }
    }

    /**
     * Returns early when the location has no world. The firework is spawned one block above the
     * player with a random effect type, the team colour, flicker and trail, and power 1.
     */
    private void spawnCelebrationFirework(Location location, org.bukkit.Color color) {
        if (location.getWorld() == null) {
            return;
        }
        Firework firework = location.getWorld().spawn(location.clone().add(0, 1.0, 0), Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        FireworkEffect.Type[] types = FireworkEffect.Type.values();
        FireworkEffect effect = FireworkEffect.builder()
                .with(types[ThreadLocalRandom.current().nextInt(types.length)])
                .withColor(color)
                .flicker(true)
                .trail(true)
                .build();
        meta.clearEffects();
        meta.addEffect(effect);
        meta.setPower(1);
        firework.setFireworkMeta(meta);
    }

    /**
     * Runs 50 ticks later and puts every online player, spectators included, into survival at one
     * location. If no location can be found, nothing changes.
     */
    public void resetAllPlayersToPostAlarmState() {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Location target = getPostGameTeleportLocation();
            if (target == null) {
                return;
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.setGameMode(GameMode.SURVIVAL);
                online.teleport(target);
            }
        }, 50L);
    }

    /**
     * Tries, in order, the spawn manager's spawn, the spawn of the configured world, then the
     * first loaded world's spawn; null only when the server has no worlds.
     */
    private Location getPostGameTeleportLocation() {
        if (plugin.getSpawnManager() != null && plugin.getSpawnManager().hasSpawn()) {
            return plugin.getSpawnManager().getSpawn();
        }

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world != null) {
            return world.getSpawnLocation();
        }

        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst().getSpawnLocation();
    }

    /**
     * Maps ChatColor names to the nearest fixed Bukkit colour: dark variants share their light
     * colour, GOLD becomes YELLOW, and null or unknown names become WHITE.
     */
    private org.bukkit.Color toBukkitColor(String colorName) {
        if (colorName == null) {
            return org.bukkit.Color.WHITE;
        }
        return switch (colorName.toUpperCase(Locale.ROOT)) {
            case "RED", "DARK_RED" -> org.bukkit.Color.RED;
            case "GREEN", "DARK_GREEN" -> org.bukkit.Color.GREEN;
            case "BLUE", "DARK_BLUE" -> org.bukkit.Color.BLUE;
            case "AQUA", "DARK_AQUA" -> org.bukkit.Color.AQUA;
            case "YELLOW", "GOLD" -> org.bukkit.Color.YELLOW;
            case "LIGHT_PURPLE", "DARK_PURPLE" -> org.bukkit.Color.PURPLE;
            case "WHITE" -> org.bukkit.Color.WHITE;
            case "BLACK" -> org.bukkit.Color.BLACK;
            case "GRAY", "DARK_GRAY" -> org.bukkit.Color.GRAY;
            default -> org.bukkit.Color.WHITE;
        };
    }

    public void refreshAllTeamTabPrefixes() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            updatePlayerTabName(online);
        }
    }

    /**
     * Does nothing while the compatibility flag is set (default true) and the plugin named in the
     * check is enabled, so the other plugin keeps control of the tab list. Otherwise the nick, or
     * the account name when the nick is blank, gets the team prefix "[Name] " in the team colour
     * followed by a reset.
     */
    public void updatePlayerTabName(Player player) {
        if (plugin.getConfig().getBoolean("team.compatibility.disable-player-list-name-when-tab-plugin", true)
                && plugin.getServer().getPluginManager().isPluginEnabled("TAB")) {
            return;
        }

        Team team = getTeam(player.getUniqueId());
        String baseName = plugin.getNickManager().getNick(player);
        if (baseName == null || baseName.isBlank()) {
            baseName = player.getName();
        }

        if (team == null) {
            player.setPlayerListName(baseName);
            return;
        }

        String prefix = team.getColor() + "[" + team.getName() + "] " + ChatColor.RESET;
        player.setPlayerListName(prefix + baseName);
    }

    /**
     * Static so it can run with any dead lookup. A null or empty member set is never wiped, so an
     * empty team cannot be eliminated, and the loop returns false at the first living member.
     */
    public static boolean isTeamWiped(Collection<UUID> members, Predicate<UUID> deadLookup) {
        if (members == null || members.isEmpty()) {
            return false;
        }
        for (UUID member : members) {
            if (!deadLookup.test(member)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowercases the name and keeps only a-z, 0-9, underscore and hyphen: "Red Wolves!" gives
     * "redwolves". If the name is blank, the fallback is used instead. If the result is still
     * empty, it becomes "team" plus the team count plus one, for example "team5" with four teams;
     * callers check containsKey.
     */
    private String sanitizeTeamId(String requestedName, String fallback) {
        String source = requestedName == null || requestedName.isBlank() ? fallback : requestedName;
        String id = source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (id.isBlank()) {
            id = "team" + (teams.size() + 1);
        }
        return id;
    }

    /**
     * Any mode other than RANDOM returns the configured default unchecked. In RANDOM mode, colours
     * already used by existing teams (compared in upper case) are removed from the 14-colour
     * palette, and one of the rest is picked at random.
     */
    private String resolveInitialTeamColorName() {
        if (!"RANDOM".equalsIgnoreCase(colorMode)) {
            return defaultColorName;
        }

        List<String> palette = List.of(
                "DARK_RED", "RED", "GOLD", "YELLOW",
                "DARK_GREEN", "GREEN", "AQUA", "DARK_AQUA",
                "DARK_BLUE", "BLUE", "LIGHT_PURPLE", "DARK_PURPLE",
                "GRAY", "WHITE"
        );

        Set<String> used = new HashSet<>();
        for (Team existing : teams.values()) {
            if (existing.getColorName() != null && !existing.getColorName().isBlank()) {
                used.add(existing.getColorName().toUpperCase(Locale.ROOT));
            }
        }

        List<String> available = new ArrayList<>();
        for (String color : palette) {
            if (!used.contains(color)) {
                available.add(color);
            }
        }

        // Fall back to the full palette once every color is taken
        List<String> source = available.isEmpty() ? palette : available;
        return source.get(ThreadLocalRandom.current().nextInt(source.size()));
    }

    /**
     * Unlimited mode is never full. Otherwise the team is full at the limit, for example 3 members
     * with a limit of 3.
     */
    private boolean isTeamFull(Team team) {
        int max = mode.getMaxSize();
        return max != Integer.MAX_VALUE && team.size() >= max;
    }

    /**
     * Clears the player from every team's request set, not only the team they joined.
     */
    private void removePendingJoinRequestFromAllTeams(UUID playerId) {
        for (Set<UUID> requests : pendingJoinRequests.values()) {
            requests.remove(playerId);
        }
    }

    /**
     * Null for a null or blank id instead of throwing on the lowercase call.
     */
    public Team getTeamById(String teamId) {
        if (teamId == null || teamId.isBlank()) {
            return null;
        }
        return teams.get(teamId.toLowerCase(Locale.ROOT));
    }

    /**
     * Clears the flag on every team and moves every online spectator to survival, whatever made
     * them a spectator. Lives are left unchanged.
     */
    public void resetEliminationState() {
        for (Team team : teams.values()) {
            team.setEliminated(false);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getGameMode() == GameMode.SPECTATOR) {
                online.setGameMode(GameMode.SURVIVAL);
            }
        }
        save();
        refreshAllTeamTabPrefixes();
        plugin.getScoreboardManager().applyForAllOnline();
    }

    /**
     * Replaces every team, including memberships of offline players, then shuffles online players
     * and cuts them into groups of the mode's size. For example, 7 players with a limit of 3
     * become Team1 (3), Team2 (3) and Team3 (1); unlimited mode gives one team. Join cooldowns are
     * kept.
     */
    public String randomlyAssignAllOnlineToTeams() {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty()) {
            return "&cKeine online Spieler gefunden.";
        }

        teams.clear();
        playerTeams.clear();
        pendingJoinRequests.clear();
        pendingInvites.clear();

        Collections.shuffle(online);
        int maxSize = mode.getMaxSize();
        if (maxSize == Integer.MAX_VALUE) {
            maxSize = online.size();
        }

        int teamNumber = 0;
        int createdTeams = 0;
        for (int i = 0; i < online.size();) {
            teamNumber++;
            String teamName = "Team" + teamNumber;
            String teamId = sanitizeTeamId(teamName, teamName);
            while (teams.containsKey(teamId)) {
                teamNumber++;
                teamName = "Team" + teamNumber;
                teamId = sanitizeTeamId(teamName, teamName);
            }

            Team team = new Team(teamId, teamName);
            // Teams created earlier in this loop are already in the map, so RANDOM colour mode
            // avoids their colours until the palette runs out.
            team.setColorName(resolveInitialTeamColorName());
            teams.put(teamId, team);
            pendingJoinRequests.put(teamId, new LinkedHashSet<>());

            int end = Math.min(i + maxSize, online.size());
            // The first player of each shuffled group becomes captain, so the choice is random.
            team.setCaptain(online.get(i).getUniqueId());

            for (int j = i; j < end; j++) {
                Player p = online.get(j);
                team.addMember(p.getUniqueId());
                playerTeams.put(p.getUniqueId(), teamId);
            }

            // end never passes online.size(), so the last group takes whatever players remain.
            i = end;
            createdTeams++;
        }

        save();
        refreshAllTeamTabPrefixes();
        plugin.getScoreboardManager().applyForAllOnline();

        return "&a" + online.size() + " Spieler wurden zuf\u00e4llig in &f" + createdTeams + " &aTeams eingeteilt (&fModus: " + mode.name() + "&a).";
    }

    /**
     * The team starts with no members and no captain. The first player assigned through
     * adminAssignPlayerToTeam becomes captain, because that method fills a missing captain.
     */
    public String adminCreateEmptyTeam(String teamName) {
        if (teamName == null || teamName.isBlank()) {
            return "&cBitte einen g\u00fcltigen Teamnamen angeben.";
        }
        if (teamName.length() > 24) {
            return "&cDer Teamname darf maximal 24 Zeichen lang sein.";
        }

        String id = sanitizeTeamId(teamName, teamName);
        if (teams.containsKey(id)) {
            return "&cEin Team mit dieser ID (&f" + id + "&c) existiert bereits.";
        }

        Team team = new Team(id, teamName);
        team.setColorName(resolveInitialTeamColorName());
        teams.put(id, team);
        pendingJoinRequests.put(id, new LinkedHashSet<>());
        save();
        refreshAllTeamTabPrefixes();

        return "&aLeeres Team &f" + teamName + " &a(ID: &f" + id + "&a) wurde erstellt.";
    }
}
