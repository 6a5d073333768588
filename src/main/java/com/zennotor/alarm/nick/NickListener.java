/*
 * On every player join, restores the player's saved nickname if there is one, then refreshes that
 * player's tab name. The refresh comes after the nick is applied, so the tab entry is rebuilt once
 * the display name is set.
 */
package com.zennotor.alarm.nick;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class NickListener implements Listener {

    private final MinecraftAlarm plugin;

    public NickListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getNickManager().applyStoredNick(event.getPlayer());
        plugin.getTeamManager().updatePlayerTabName(event.getPlayer());
    }
}
