// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Not a subclass of PlayerMoveEvent here, so that (with dispatch by type) move handlers do not get
 * teleports, as on the server.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {

    public enum TeleportCause {
        PLUGIN, COMMAND, NETHER_PORTAL, END_PORTAL, ENDER_PEARL, CHORUS_FRUIT
    }

    private final Location from;
    private final Location to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public TeleportCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
