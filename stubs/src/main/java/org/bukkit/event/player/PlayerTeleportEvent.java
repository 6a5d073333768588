// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** With its own handler list, so that move handlers do not get teleports, as on the server. */
public class PlayerTeleportEvent extends PlayerMoveEvent {

    public enum TeleportCause {
        PLUGIN, COMMAND, NETHER_PORTAL, END_PORTAL, ENDER_PEARL, CHORUS_FRUIT
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
