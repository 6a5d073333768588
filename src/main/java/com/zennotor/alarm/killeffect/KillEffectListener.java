package com.zennotor.alarm.killeffect;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Plays a random kill effect where a player was killed by another player.
 */
public class KillEffectListener implements Listener {

    private final MinecraftAlarm plugin;

    public KillEffectListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (victim.getKiller() == null) {
            return;
        }
        // A clone, because playRandomEffect moves the location it gets.
        plugin.getKillEffectManager().playRandomEffect(victim.getLocation().clone());
    }
}
