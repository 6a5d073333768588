/*
 * Handles player login, join, quit, death, game-mode change and respawn for the alarm server.
 * Login is checked in order: the free-version participant limit, a running start countdown, the
 * join-restriction lock and team-only mode, then team membership during an active alarm; operators
 * pass every step but the first. Join, quit and death messages are replaced, removed or left as
 * vanilla, set per event by a config mode, with custom text read from messages.yml. Several
 * handlers schedule syncSpectatorTabVisibility as a task rather than calling it inside the event.
 */
package com.zennotor.alarm.listener;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.AlarmPrefix;

import java.io.File;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

public class ServerStateListener implements Listener {
    private final MinecraftAlarm plugin;

    public ServerStateListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        applyJoinMessage(event);
        // Checked again once the player has joined, in case the new player pushes the count over
        // the free limit.
        plugin.getPremiumManager().enforceFreeParticipantLimitOrDisable();
        Bukkit.getScheduler().runTask(plugin, this::syncSpectatorTabVisibility);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        // Checked first, so a login over the limit is refused even for operators. Enforcement is
        // handed to a scheduled task instead of running inside the login event.
        if (plugin.getPremiumManager().wouldExceedFreeParticipantLimit(event.getPlayer())) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getPremiumManager().enforceFreeParticipantLimitOrDisable());
            // KICK_FULL reports the refusal to the client as a full server.
            event.disallow(PlayerLoginEvent.Result.KICK_FULL,
                    LegacyComponentSerializer.legacySection().deserialize(
                            AlarmPrefix.apply(plugin, "&cFree-Version erlaubt maximal 10 aktive Alarm-Spieler. Plugin wird deaktiviert.")));
            return;
        }

        Player player = event.getPlayer();
        boolean isOp = player.isOp();

        // The null check covers a manager that may be absent; during the countdown only operators
        // may connect.
        if (plugin.getStartCageManager() != null && plugin.getStartCageManager().isCountdownActive() && !isOp) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    LegacyComponentSerializer.legacySection().deserialize(
                            AlarmPrefix.apply(plugin, "&cAlarm startet gerade. Bitte joine direkt nach dem Countdown erneut.")
                    ));
            return;
        }

        if (plugin.getJoinRestrictionManager() != null && plugin.getJoinRestrictionManager().isEnabled()) {
            if (!plugin.getJoinRestrictionManager().isServerOpen()) {
                // While the server is locked, an operator passes only if the op bypass is enabled;
                // everyone else gets the configured locked message.
                if (!isOp || !plugin.getJoinRestrictionManager().isOpBypass()) {
                    event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                            LegacyComponentSerializer.legacySection().deserialize(
                                    AlarmPrefix.apply(plugin, plugin.getJoinRestrictionManager().getLockedMessage())
                            ));
                    return;
                }
            } else {
                // With the server open and no alarm running, TEAM_ONLY mode admits only operators
                // and team members; the mode comparison ignores case.
                if (!plugin.getAlarmManager().isActive()
                        && "TEAM_ONLY".equalsIgnoreCase(plugin.getJoinRestrictionManager().getMode())
                        && !isOp
                        && !plugin.getTeamManager().isMember(player.getUniqueId())) {
                    event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                            LegacyComponentSerializer.legacySection().deserialize(
                                    AlarmPrefix.apply(plugin, plugin.getJoinRestrictionManager().getNoTeamMessage())
                            ));
                    return;
                }
            }
        }

        // This last check runs even when join restrictions are disabled. During an active alarm,
        // operators and team members pass and everyone else is refused.
        if (!plugin.getAlarmManager().isActive())
            return;
        if (isOp)
            return;
        if (plugin.getTeamManager().isMember(player.getUniqueId()))
            return;

        event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                LegacyComponentSerializer.legacySection().deserialize(
                        AlarmPrefix.apply(plugin, "&cDu kannst während aktivem Alarm nur mit Team beitreten.")));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        applyQuitMessage(event);
        // Scheduled rather than run inside the event, so it runs after the quit has been handled.
        Bukkit.getScheduler().runTask(plugin, this::syncSpectatorTabVisibility);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // NONE removes the message and VANILLA keeps the server's own. Any other value, including
        // a missing key, uses the custom text.
        String mode = plugin.getConfig().getString("server-messages.death-mode", "CUSTOM");
        if (mode == null)
            mode = "CUSTOM";
        if (mode.equalsIgnoreCase("NONE")) {
            event.deathMessage(null);
            return;
        }
        if (mode.equalsIgnoreCase("VANILLA"))
            return;

        Player player = event.getEntity();
        String message;
        // getKiller is non-null only when a player caused the death; that variant also fills
        // %killer% with the killer's name.
        if (player.getKiller() != null) {
            message = getMessage("server.death-player-kill", "&c%player% wurde von %killer% getötet.");
            message = message.replace("%killer%", player.getKiller().getName());
        } else {
            message = getMessage("server.death-default", "&c%player% ist gestorben.");
        }
        message = message.replace("%player%", player.getName());
        event.deathMessage(LegacyComponentSerializer.legacySection().deserialize(
                AlarmPrefix.apply(plugin, message)));
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        // Deferred because the game mode has not yet changed while this event is handled.
        Bukkit.getScheduler().runTask(plugin, this::syncSpectatorTabVisibility);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Delayed by one tick so it runs after the respawn has completed.
        Bukkit.getScheduler().runTaskLater(plugin, this::syncSpectatorTabVisibility, 1L);
    }

    /**
     * Walks every viewer and target pair of online players, including each player paired with
     * themselves, so n players cause n² list calls. With hiding on, spectators are unlisted for
     * every viewer and everyone else is listed again.
     */
    public void syncSpectatorTabVisibility() {
        boolean skipWhenTabPlugin = plugin.getConfig().getBoolean(
                "server-messages.compatibility.skip-spectator-tab-visibility-when-tab-plugin", true);
        // When a matching tab-list plugin is enabled and the compatibility option is on, no
        // listing is changed at all.
        if (skipWhenTabPlugin && isTabPluginActive()) {
            return;
        }

        boolean hideSpectators = plugin.getConfig().getBoolean("server-messages.hide-spectators-from-tab", true);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                try {
                    // With hiding off every pair is listed, which shows again anyone unlisted
                    // earlier.
                    if (!hideSpectators) {
                        viewer.listPlayer(target);
                    } else if (target.getGameMode() == GameMode.SPECTATOR) {
                        viewer.unlistPlayer(target);
                    } else {
                        viewer.listPlayer(target);
                    }
                } catch (Exception ignored) {
                    // A failed listing change for one pair is skipped.
                }
            }
        }
    }

    /**
     * Matches an enabled plugin by name, ignoring case.
     */
    private boolean isTabPluginActive() {
        for (Plugin installed : Bukkit.getPluginManager().getPlugins()) {
            if (installed.isEnabled() && "TAB".equalsIgnoreCase(installed.getName())) {
                return true;
            }
        }
        return false;
    }

    private void applyJoinMessage(PlayerJoinEvent event) {
        String mode = plugin.getConfig().getString("server-messages.join-mode", "CUSTOM");
        if (mode == null)
            mode = "CUSTOM";
        if (mode.equalsIgnoreCase("NONE")) {
            event.joinMessage(null);
            return;
        }
        if (mode.equalsIgnoreCase("VANILLA"))
            return;

        String message = getMessage("server.join", "&a%player% hat den Server betreten.");
        event.joinMessage(LegacyComponentSerializer.legacySection().deserialize(
                AlarmPrefix.apply(plugin, message.replace("%player%", event.getPlayer().getName()))));
    }

    private void applyQuitMessage(PlayerQuitEvent event) {
        String mode = plugin.getConfig().getString("server-messages.quit-mode", "CUSTOM");
        if (mode == null)
            mode = "CUSTOM";
        if (mode.equalsIgnoreCase("NONE")) {
            event.quitMessage(null);
            return;
        }
        if (mode.equalsIgnoreCase("VANILLA"))
            return;

        String message = getMessage("server.quit", "&c%player% hat den Server verlassen.");
        event.quitMessage(LegacyComponentSerializer.legacySection().deserialize(
                AlarmPrefix.apply(plugin, message.replace("%player%", event.getPlayer().getName()))));
    }

    /**
     * Reloads messages.yml from the data folder on every call, so edits take effect without a
     * restart; a missing key yields the fallback.
     */
    private String getMessage(String path, String fallback) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        return config.getString(path, fallback);
    }
}
