/*
 * Teleports a player to the stored spawn on their first join, but only when a spawn is set and no
 * alarm is active.
 */
package com.zennotor.alarm.spawn;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class SpawnListener implements Listener {

    private final MinecraftAlarm plugin;

    public SpawnListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onFirstJoin(PlayerJoinEvent event) {
        SpawnManager sm = plugin.getSpawnManager();
        if (sm == null || !sm.hasSpawn()) return;

        // During an alarm the player is not marked as joined, so they are still teleported on a
        // later join.
        if (plugin.getAlarmManager().isActive()) return;

        Player player = event.getPlayer();
        if (!sm.hasJoinedBefore(player.getUniqueId())) {
            sm.markJoinedBefore(player.getUniqueId());
            player.teleport(sm.getSpawn());
        }
    }
}
