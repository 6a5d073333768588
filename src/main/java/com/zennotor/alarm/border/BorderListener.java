/*
 * Cancels an ender-pearl or chorus-fruit teleport during an active round when its destination lies
 * in the configured alarm world and outside the border, then tells the player why. The checks run
 * cheapest first: cause, round state, destination world, and last the BorderManager's border test.
 */
package com.zennotor.alarm.border;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * During a round, ender pearls and chorus fruit cannot carry a player out of the alarm world's
 * border.
 */
public class BorderListener implements Listener {

    private final MinecraftAlarm plugin;

    public BorderListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != TeleportCause.ENDER_PEARL && event.getCause() != TeleportCause.CHORUS_FRUIT) {
            return;
        }
        if (!plugin.getAlarmManager().isActive()) {
            return;
        }
        // A missing destination or world ends the check, and so does any world other than
        // alarm.world-name (default world), so pearls elsewhere are never stopped.
        Location to = event.getTo();
        if (to == null || to.getWorld() == null
                || !to.getWorld().getName().equals(plugin.getConfig().getString("alarm.world-name", "world"))) {
            return;
        }
        if (plugin.getBorderManager().isOutsideBorder(to)) {
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), plugin, "&cDu kannst dich nicht aus der Border teleportieren.");
        }
    }
}
