/*
 * Applies permadeath rules while an alarm is active. A death either spends one team life or marks
 * the player dead, and in instant-ban mode also eliminated and banned by name. Either way, the
 * team manager is then asked to check for a team wipe. Players who join or respawn get that stored
 * state applied again as a spectator or as a ban. The revive methods and the post-alarm reset
 * clear the flags and pardon name bans. Voice restriction is held as one permission attachment per
 * player UUID, and visibility is recomputed for every pair of online players after each state
 * change.
 */
package com.zennotor.alarm.death;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Handelt Permadeath-Regeln: Tod, Ausscheiden, Bann und Wiederbelebung.
 * Je nach Eliminationsmodus wird ein toter Spieler Zuschauer, bis sein Team ausgeschieden ist,
 * oder sofort gebannt.
 */
public class DeathManager {

    /**
     * Chosen by the config key death.elimination-mode; a missing or unknown value falls back to
     * SPECTATOR_UNTIL_TEAM_WIPE.
     */
    private enum EliminationMode {
        SPECTATOR_UNTIL_TEAM_WIPE,
        INSTANT_BAN
    }

    private final MinecraftAlarm plugin;
    /**
     * This class creates an attachment in applyDeadVoicePermissions and always detaches it in
     * clearDeadVoicePermissions, so the map and the player stay in step.
     */
    private final Map<UUID, PermissionAttachment> deadVoiceAttachments = new HashMap<>();

    public DeathManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing unless an alarm is active and death.perma-death is true, which is the default.
     */
    public void handleDeath(Player player) {
        if (!plugin.getAlarmManager().isActive()) return;
        if (!plugin.getConfig().getBoolean("death.perma-death", true)) return;

        // With team lives on, a member of a team that is not yet eliminated only costs a life and
        // is not flagged dead. For example, with 3 default lives, a return of 2 broadcasts "(2/3)"
        // and stops. A return of 0 hands the elimination to the team manager.
        if (plugin.getTeamManager().isTeamLivesEnabled()) {
            Team team = plugin.getTeamManager().getTeam(player.getUniqueId());
            if (team != null && !team.isEliminated()) {
                int remaining = plugin.getTeamManager().consumeTeamLife(player.getUniqueId());
                if (remaining > 0) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&eTeam &f" + team.getName() + " &ehat ein Leben verloren. &7(" + remaining + "/" + plugin.getTeamManager().getDefaultTeamLives() + ")");
                    return;
                }
                plugin.getTeamManager().eliminateTeamFromLives(team, "&cDein Team hat keine Leben mehr und ist ausgeschieden.");
                return;
            }
        }

        // Reached when team lives are off, the player has no team, or their team is already
        // eliminated.
        UUID uuid = player.getUniqueId();
        plugin.getDataManager().setDead(uuid, true);

        // The eliminated flag makes later joins take the ban branch of enforceDeadState.
        if (isInstantBanMode()) {
            plugin.getDataManager().setEliminated(uuid, true);
            banAndKick(player, plugin.getConfig().getString("death.instant-ban-message", "&cDu bist ausgeschieden und wurdest gebannt."));
        }

        // Runs in both modes; the team manager decides whether this death wipes the team.
        plugin.getTeamManager().evaluateTeamWipe(player);
    }

    /**
     * An eliminated player is banned in every mode, while a player who is only dead is banned only
     * in instant-ban mode.
     */
    public void enforceDeadState(Player player) {
        boolean dead = plugin.getDataManager().isDead(player.getUniqueId());
        boolean eliminated = plugin.getDataManager().isEliminated(player.getUniqueId());
        if (dead || eliminated) {
            if (isInstantBanMode() || eliminated) {
                banAndKick(player, plugin.getConfig().getString("death.eliminated-ban-message", "&cDein Team ist ausgeschieden. Du wurdest gebannt."));
                applyDeadVoicePermissions(player, false);
                return;
            }

            // Only the spectator mode can reach this point, because getEliminationMode returns
            // just two values and instant-ban has already returned.
            if (shouldUseSpectatorUntilTeamElimination()) {
                player.setGameMode(GameMode.SPECTATOR);
                World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
                // If the configured world is missing, the player becomes a spectator but is not
                // teleported. The teleport waits a tick, since inside a respawn event the respawn
                // location would override it.
                if (world != null) Bukkit.getScheduler().runTask(plugin, () -> player.teleport(world.getSpawnLocation()));
            }
        }

        // Living players pass false, which removes any leftover attachment. Dead spectators get
        // the configured voice permissions negated.
        applyDeadVoicePermissions(player, dead || eliminated);

        // Toter Spieler bleibt vom Lebenden getrennt, bis sein Team als Team ausgeschieden ist.
        updateSpectatorVisionLocks();
    }

    /**
     * Returns false only when the lookup yields no UUID. Otherwise it clears both flags, pardons a
     * name ban, and sets an online player back to survival. It does not teleport or notify them.
     */
    public boolean revive(String name) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(name);
        if (target.getUniqueId() == null) return false;

        UUID uuid = target.getUniqueId();
        plugin.getDataManager().setDead(uuid, false);
        plugin.getDataManager().setEliminated(uuid, false);
        pardonIfBanned(target);

        Team team = plugin.getTeamManager().getTeam(uuid);
        // Reviving one member clears the whole team's eliminated flag, but the teammates' own dead
        // and eliminated flags stay as they are.
        if (team != null && team.isEliminated()) {
            team.setEliminated(false);
            plugin.getTeamManager().save();
        }

        Player online = target.getPlayer();
        if (online != null && online.isOnline()) {
            online.setGameMode(GameMode.SURVIVAL);
            applyDeadVoicePermissions(online, false);
        }
        updateSpectatorVisionLocks();
        return true;
    }

    /**
     * Team ids are matched in lowercase. Returns -1 for an unknown team, otherwise the member
     * count, offline members included. A team of 4 with 1 online returns 4, and only the online
     * member gets the message.
     */
    public int reviveTeam(String teamId) {
        Team team = plugin.getTeamManager().getTeams().get(teamId.toLowerCase(Locale.ROOT));
        if (team == null) return -1;
        int count = 0;
        if (team.isEliminated()) {
            team.setEliminated(false);
            plugin.getTeamManager().save();
        }
        for (UUID member : team.getMembers()) {
            plugin.getDataManager().setDead(member, false);
            plugin.getDataManager().setEliminated(member, false);
            pardonIfBanned(Bukkit.getOfflinePlayer(member));

            Player online = Bukkit.getPlayer(member);
            if (online != null && online.isOnline()) {
                online.setGameMode(GameMode.SURVIVAL);
                applyDeadVoicePermissions(online, false);
                MessageUtil.send(online, plugin, "&aDu wurdest wiederbelebt.");
            }
            count++;
        }
        updateSpectatorVisionLocks();
        return count;
    }

    /**
     * Regelt das Sehen: Zuschauer, deren Team noch nicht ausgeschieden ist,
     * sehen nur Spieler ihres eigenen Teams. Alle anderen sehen jeden.
     */
    public void updateSpectatorVisionLocks() {
        if (!plugin.getConfig().getBoolean("death.spectator-team-vision-lock", true)) {
            // Wenn der Config-Key absichtlich deaktiviert ist, werden versteckte Spieler wieder sichtbar.
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                for (Player target : Bukkit.getOnlinePlayers()) {
                    if (viewer.equals(target)) continue;
                    viewer.showPlayer(plugin, target);
                }
            }
            return;
        }

        // Each ordered pair of distinct online players is checked. For example, spectator A of
        // team red, which is not eliminated, sees teammate B but not C of team blue, while a
        // surviving C sees both A and B.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (viewer.equals(target)) continue;

                boolean allowSee = true;

                // Nur Zuschauer werden getrennt. Normale Spieler sehen alle.
                if (viewer.getGameMode() == GameMode.SPECTATOR) {
                    // Once the spectator's own team is eliminated the lock lifts and they see
                    // everyone.
                    boolean viewerTeamEliminated = plugin.getTeamManager().isTeamEliminated(viewer.getUniqueId());
                    if (!viewerTeamEliminated) {
                        allowSee = plugin.getTeamManager().isSameTeam(viewer.getUniqueId(), target.getUniqueId());
                    }
                }

                // Every pair is set on every pass, so a hide from an earlier pass is undone as
                // soon as the state allows it.
                if (allowSee) {
                    viewer.showPlayer(plugin, target);
                } else {
                    viewer.hidePlayer(plugin, target);
                }
            }
        }
    }


    /**
     * Reads the stored flags for each online player. After the post-alarm reset has cleared them,
     * every attachment is removed.
     */
    public void refreshDeadVoicePermissions() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            boolean restricted = plugin.getDataManager().isDead(online.getUniqueId())
                    || plugin.getDataManager().isEliminated(online.getUniqueId());
            applyDeadVoicePermissions(online, restricted);
        }
    }


    /**
     * Nach dem Alarm-Ende werden tote und ausgeschiedene Spieler zurückgesetzt und Bans entfernt.
     * Wenn pardon-eliminated-players=false gesetzt ist, bleiben die Eliminations-Daten erhalten.
     */
    public void applyConfiguredPostAlarmEndState() {
        // The default is true. With it off, flags, bans and team elimination all stay as they are.
        if (!shouldPardonEliminatedPlayersAfterAlarmEnd()) return;

        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            UUID uuid = offline.getUniqueId();
            boolean wasDeadOrEliminated = plugin.getDataManager().isDead(uuid) || plugin.getDataManager().isEliminated(uuid);
            // Players with neither flag are skipped, so name bans unrelated to these flags are
            // left alone.
            if (!wasDeadOrEliminated) continue;

            plugin.getDataManager().setDead(uuid, false);
            plugin.getDataManager().setEliminated(uuid, false);
            pardonIfBanned(offline);
        }

        // Team state is reset after player flags. Voice, visibility and scoreboards are refreshed
        // afterwards so they show the cleared state.
        plugin.getTeamManager().resetEliminationState();
        refreshDeadVoicePermissions();
        updateSpectatorVisionLocks();
        plugin.getScoreboardManager().applyForAllOnline();
        plugin.getScoreboardManager().refreshExternalTabIfAvailable();
    }

    public void clearDeadVoicePermissions(Player player) {
        // Calling this when no attachment exists does nothing.
        PermissionAttachment old = deadVoiceAttachments.remove(player.getUniqueId());
        if (old != null) {
            player.removeAttachment(old);
        }
    }

    /** Markiert einen Spieler als team-ausgeschieden und bannt ihn. */
    public void applyTeamEliminationState(UUID uuid, String message) {
        // Works by UUID, so offline members are flagged too. Only the eliminated flag is set, not
        // dead. A non-blank message wins over the configured ban text.
        plugin.getDataManager().setEliminated(uuid, true);
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String reason = plugin.getConfig().getString("death.eliminated-ban-message", "&cDein Team ist ausgeschieden. Du wurdest gebannt.");
        banAndKick(offline, message != null && !message.isBlank() ? message : reason);
    }

    private void applyDeadVoicePermissions(Player player, boolean deadOrEliminated) {
        // Voice chat is blocked only when the player is dead or eliminated,
        // death.chat.allow-voicechat-when-dead is false (the default), and the permission list is
        // not empty. Otherwise any attachment is dropped.
        boolean allowVoice = plugin.getConfig().getBoolean("death.chat.allow-voicechat-when-dead", false);
        List<String> voicePermissions = plugin.getConfig().getStringList("death.chat.voice-block-permissions");

        if (!deadOrEliminated || allowVoice || voicePermissions.isEmpty()) {
            clearDeadVoicePermissions(player);
            return;
        }

        // Reusing one attachment per UUID means repeated calls do not stack attachments. A
        // permission removed from the config stays set to false on an existing attachment until
        // the attachment is cleared.
        PermissionAttachment attachment = deadVoiceAttachments.get(player.getUniqueId());
        if (attachment == null) {
            attachment = player.addAttachment(plugin);
            deadVoiceAttachments.put(player.getUniqueId(), attachment);
        }

        for (String permission : voicePermissions) {
            // Blank and null entries are skipped and the others are trimmed, so " voice.speak "
            // sets voice.speak.
            if (permission == null || permission.isBlank()) continue;
            attachment.setPermission(permission.trim(), false);
        }
    }

    private boolean shouldUseSpectatorUntilTeamElimination() {
        return getEliminationMode() == EliminationMode.SPECTATOR_UNTIL_TEAM_WIPE;
    }

    private boolean isInstantBanMode() {
        return getEliminationMode() == EliminationMode.INSTANT_BAN;
    }


    private boolean shouldPardonEliminatedPlayersAfterAlarmEnd() {
        return plugin.getConfig().getBoolean("alarm.end-actions.pardon-eliminated-players", true);
    }

    private EliminationMode getEliminationMode() {
        // The value is trimmed and uppercased, so " instant_ban " gives INSTANT_BAN. A value like
        // "ban" throws IllegalArgumentException and falls back to spectator mode.
        String raw = plugin.getConfig().getString("death.elimination-mode", EliminationMode.SPECTATOR_UNTIL_TEAM_WIPE.name());
        if (raw == null) return EliminationMode.SPECTATOR_UNTIL_TEAM_WIPE;
        try {
            return EliminationMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return EliminationMode.SPECTATOR_UNTIL_TEAM_WIPE;
        }
    }

    /**
     * Bans by name, so a player with no known name is neither banned nor kicked. The null expiry
     * makes the ban permanent, and the reason falls back to a default when blank.
     */
    private void banAndKick(OfflinePlayer player, String reason) {
        if (player == null) return;
        String name = player.getName();
        if (name == null || name.isBlank()) return;
        String message = MessageUtil.color(reason != null && !reason.isBlank() ? reason : "&cDu bist ausgeschieden.");
        Bukkit.getBanList(BanList.Type.NAME).addBan(name, message, null, "MinecraftAlarm");
        Player online = player.getPlayer();
        if (online != null && online.isOnline()) {
            // The attachment is dropped before the kick so no map entry outlives the session.
            clearDeadVoicePermissions(online);
            online.kickPlayer(message);
        }
    }

    /**
     * Only the name ban list is checked, and players with no known name are skipped.
     */
    private void pardonIfBanned(OfflinePlayer player) {
        if (player == null) return;
        String name = player.getName();
        if (name == null || name.isBlank()) return;
        if (Bukkit.getBanList(BanList.Type.NAME).isBanned(name)) {
            Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        }
    }
}
