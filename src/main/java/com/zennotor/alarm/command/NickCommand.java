/*
 * Handles /nick for players only. With no argument it prints usage, and off or reset in any case
 * clears the nick through the NickManager. Any other first argument becomes the nick, and extra
 * arguments are ignored. Tab completion offers off and reset for the first argument, filtered by
 * the typed prefix.
 */
package com.zennotor.alarm.command;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command: /nick <name> setzt einen Nick, /nick off|reset entfernt ihn.
 */
public class NickCommand implements CommandExecutor, TabCompleter {

    private final MinecraftAlarm plugin;

    public NickCommand(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            // Console and other non-player senders get the configured player-only message, default
            // Player only.
            MessageUtil.send(sender, plugin, plugin.getConfig().getString("messages.player-only", "&cPlayer only."));
            return true;
        }
        if (args.length == 0) {
            MessageUtil.send(player, plugin, "&eUsage: /nick <name|off>");
            return true;
        }
        if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("reset")) {
            plugin.getNickManager().clearNick(player);
            MessageUtil.send(player, plugin, "&aDein Nick wurde entfernt.");
            return true;
        }
        // Only args[0] is used, so /nick Big Bob sets the nick to Big.
        plugin.getNickManager().setNick(player, args[0]);
        MessageUtil.send(player, plugin, "&aDein Nick ist jetzt: &f" + args[0]);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> result = new ArrayList<>();
        if (args.length == 1) {
            for (String option : List.of("off", "reset")) {
                // The typed text is lowercased, so OF completes to off; an empty argument matches
                // both options.
                if (option.startsWith(args[0].toLowerCase())) {
                    result.add(option);
                }
            }
        }
        return result;
    }
}
