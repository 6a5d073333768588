/*
 * Connects server events to the death and combat managers. A death clears the combat tags of the
 * victim and of any killer, then records the death. Join and respawn reapply the dead or
 * eliminated state, and quit drops the player's voice restriction. Each handler except quit then
 * schedules a visibility refresh for a later tick, so it runs after the event has finished
 * changing game modes and locations.
 */
package com.zennotor.alarm.death;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class DeathListener implements Listener {
    private final MinecraftAlarm plugin;

    public DeathListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        plugin.getCombatManager().untag(event.getEntity());
        if (event.getEntity().getKiller() != null) {
            plugin.getCombatManager().untag(event.getEntity().getKiller());
        }
        plugin.getDeathManager().handleDeath(event.getEntity());
        // The one-tick delay lets the visibility pass see the state after this event completes
        // instead of the state during it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.getDeathManager().updateSpectatorVisionLocks(), 1L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getDeathManager().enforceDeadState(event.getPlayer());
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getDeathManager().updateSpectatorVisionLocks());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Outside an active alarm a respawn is ordinary: only the configured spawn point, if one
        // is set, replaces the respawn location.
        if (!plugin.getAlarmManager().isActive()) {
            if (plugin.getSpawnManager() != null && plugin.getSpawnManager().hasSpawn()) {
                event.setRespawnLocation(plugin.getSpawnManager().getSpawn());
            }
            // Respawn normal (kein Bann).
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getDeathManager().updateSpectatorVisionLocks());
            return;
        }
        // During an active alarm the stored dead or eliminated flags are applied again, which may
        // ban and kick the player or make them a spectator.
        plugin.getDeathManager().enforceDeadState(event.getPlayer());
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getDeathManager().updateSpectatorVisionLocks());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes the attachment from the manager's map so that entries are not kept for players
        // who have left.
        plugin.getDeathManager().clearDeadVoicePermissions(event.getPlayer());
    }
}
