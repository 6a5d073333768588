/*
 * Keeps nicknames in memory by player UUID, backed by the data manager's stored nicknames. setNick
 * writes both the map and storage, applies the nick, and tells other online players who hold the
 * see-real permission. clearNick removes both and restores the account name. load covers players
 * already online and applyStoredNick covers each join. Every change ends in apply, which sets the
 * display name and refreshes the tab name through the team manager.
 */
package com.zennotor.alarm.nick;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class NickManager {

    private final MinecraftAlarm plugin;
    private final Map<UUID, String> nicks = new HashMap<>();

    public NickManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void load() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            String nick = plugin.getDataManager().getNickname(player.getUniqueId());
            // Null or blank stored values are skipped, so those players keep their current display
            // name and get no map entry.
            if (nick != null && !nick.isBlank()) {
                nicks.put(player.getUniqueId(), nick);
                apply(player, nick);
            }
        }
    }

    public void setNick(Player player, String nick) {
        nicks.put(player.getUniqueId(), nick);
        plugin.getDataManager().setNickname(player.getUniqueId(), nick);
        apply(player, nick);

        for (Player online : Bukkit.getOnlinePlayers()) {
            // The nicked player is excluded, so only other permitted players get the real-name
            // notice.
            if (online.hasPermission("minecraftalarm.nick.seereal")
                    && !online.getUniqueId().equals(player.getUniqueId())) {
                MessageUtil.send(online, plugin,
                        "&7" + player.getName() + " is nicked as " + nick);
            }
        }
    }

    public void clearNick(Player player) {
        nicks.remove(player.getUniqueId());
        plugin.getDataManager().clearNickname(player.getUniqueId());
        apply(player, player.getName());
    }

    public void applyStoredNick(Player player) {
        String nick = plugin.getDataManager().getNickname(player.getUniqueId());
        if (nick != null && !nick.isBlank()) {
            nicks.put(player.getUniqueId(), nick);
            apply(player, nick);
        }
    }

    /**
     * Reads only the in-memory map, so it returns null for anyone without a loaded or set nick.
     */
    public String getNick(Player player) {
        return nicks.get(player.getUniqueId());
    }

    private void apply(Player player, String name) {
        player.setDisplayName(name);
        plugin.getTeamManager().updatePlayerTabName(player);
    }
}
