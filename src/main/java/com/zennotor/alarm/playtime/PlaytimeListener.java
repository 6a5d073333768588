package com.zennotor.alarm.playtime;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.NotificationUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/**
 * Listens for world changes and notifies the player about their remaining dimension playtime.
 * If a player enters a world with no time left, they are moved to the spawn of that world.
 */
public class PlaytimeListener implements Listener {

    private final MinecraftAlarm plugin;

    public PlaytimeListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /** Sends a remaining-time notification on world changes and enforces dimension limits. */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        int remaining = plugin.getPlaytimeManager().getRemainingDimensionSeconds(player);
        // Integer.MAX_VALUE means no global cap and no per-dimension limit applies in the new
        // world, so neither enforcement nor a message happens.
        if (remaining == Integer.MAX_VALUE) {
            return; // no dimension limits configured
        }
        // Enforce per-dimension and global cap
        if (!plugin.getPlaytimeManager().hasDimensionTimeLeft(player)) {
            // The quit-penalty exemption and combat untag come before the forced teleport,
            // mirroring every other place the plugin moves or kicks a player for playtime.
            plugin.getLogoutManager().exemptNextQuitPenalty(player, 15);
            plugin.getCombatManager().untag(player);
            NotificationUtil.send(player, plugin, "warnings", plugin.getConfig().getString(
                "messages.warning.playtime-expired",
                "&cDeine Zeit in dieser Dimension ist fuer heute abgelaufen."
            ));
            // Move to spawn of current world
            event.getPlayer().teleport(event.getPlayer().getWorld().getSpawnLocation());
            return;
        }
        String tmpl = plugin.getConfig().getString(
            "messages.warning.playtime-remaining",
            "&eDu hast noch %minutes% Minute(n) in dieser Dimension."
        );
        // Integer division rounds down: 119 seconds shows as 1 minute, and anything under 60
        // seconds shows as 0.
        String msg = tmpl.replace("%minutes%", String.valueOf(remaining / 60));
        NotificationUtil.send(player, plugin, "system", msg);
    }
}
