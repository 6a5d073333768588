// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** Starts ALLOWED; when a handler disallows, the server refuses the player with kickMessage(). */
public class PlayerLoginEvent extends PlayerEvent {

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_OTHER
    }

    private Result result = Result.ALLOWED;
    private Component kickMessage;

    public PlayerLoginEvent(Player player) {
        super(player);
    }

    public Result getResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
