/*
 * Formats chat lines with the sender's team tag and name, and silences dead or eliminated players.
 * Both states come from the data manager. Such players are blocked unless the config allows dead
 * chat or they hold the admin permission. When they are allowed to chat, their lines carry an
 * extra eliminated tag in front of the team tag.
 */
package com.zennotor.alarm.listener;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.AlarmPrefix;
import com.zennotor.alarm.util.MessageUtil;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class TeamChatPrefixListener implements Listener {
    private final MinecraftAlarm plugin;

    public TeamChatPrefixListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * This event may fire off the main server thread, so the team, data and config lookups here
     * run in that context.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Team team = plugin.getTeamManager().getTeam(player.getUniqueId());

        boolean dead = plugin.getDataManager().isDead(player.getUniqueId());
        boolean eliminated = plugin.getDataManager().isEliminated(player.getUniqueId());
        boolean allowWhenDead = plugin.getConfig().getBoolean("death.chat.allow-when-dead", false);
        if ((dead || eliminated) && !allowWhenDead && !player.hasPermission("minecraftalarm.admin")) {
            event.setCancelled(true);
            player.sendMessage(MessageUtil.color(AlarmPrefix.apply(plugin,
                    plugin.getConfig().getString("death.chat.blocked-message",
                            "&cDu darfst als ausgeschiedener Spieler nicht chatten."))));
            return;
        }

        // Players without a team get a gray placeholder tag.
        String teamName = team != null ? team.getName() : "Ohne Team";
        ChatColor teamColor = team != null ? team.getColor() : ChatColor.GRAY;
        String coloredTeamPrefix = teamColor + "[" + teamName + "] " + ChatColor.RESET;
        String baseName = player.getName();

        if (!eliminated && !dead) {
            // %2$s is the message slot of the chat format; the player name is written literally
            // instead of using the %1$s slot, giving lines like "[Red] (Name) hello".
            event.setFormat(coloredTeamPrefix + ChatColor.GRAY + "(" + baseName + ") " + ChatColor.WHITE + "%2$s");
            return;
        }

        // Reached only by dead or eliminated senders who are allowed to chat; their line gets this
        // tag before the team tag.
        String eliminatedPrefix = ChatColor.DARK_GRAY + "[Eliminiert] " + ChatColor.RESET;
        event.setFormat(eliminatedPrefix + coloredTeamPrefix + ChatColor.GRAY
                + "(" + baseName + ") " + ChatColor.WHITE + "%2$s");
    }
}
