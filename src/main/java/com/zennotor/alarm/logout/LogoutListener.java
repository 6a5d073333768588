package com.zennotor.alarm.logout;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Passes quits and joins to the LogoutManager and keeps the penalty glow across respawns.
 */
public class LogoutListener implements Listener {

    private final MinecraftAlarm plugin;

    public LogoutListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST, so the quit is judged before other quit handlers change the player's state.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getLogoutManager().handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getLogoutManager().handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Effects are given one tick later, once the respawned player exists.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getLogoutManager().reapplyProtectedGlow(event.getPlayer()));
    }
}
