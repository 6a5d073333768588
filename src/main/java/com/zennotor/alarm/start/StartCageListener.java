/*
 * Enforces the start-cage rules on server events while the start-cage manager holds a countdown or
 * cage blocks. Each handler asks the manager two things: whether a block belongs to a cage, and
 * whether a player is a countdown participant. It then cancels or trims the event and sends the
 * blocked player a configurable warning. When the plugin has no start-cage manager, both checks
 * answer false and every event passes untouched. Fall damage is the one case that also changes
 * manager state, by spending the one-time protection granted on release.
 */
package com.zennotor.alarm.start;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.NotificationUtil;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class StartCageListener implements Listener {

    private final MinecraftAlarm plugin;

    public StartCageListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority with ignoreCancelled runs this after lower-priority handlers and skips
     * events they already cancelled. A cage block is refused to every player, and a participant
     * may break no block at all.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent event) {
        if (isProtected(event.getBlock())) {
            event.setCancelled(true);
            notifyBlocked(event.getPlayer());
            return;
        }
        if (isCountdownParticipant(event.getPlayer())) {
            event.setCancelled(true);
            notifyBlocked(event.getPlayer());
        }
    }

    /**
     * Tests the position of the placed block, so nobody can build into a cage shell, while
     * participants cannot place anywhere.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onPlace(BlockPlaceEvent event) {
        if (isProtected(event.getBlockPlaced()) || isCountdownParticipant(event.getPlayer())) {
            event.setCancelled(true);
            notifyBlocked(event.getPlayer());
        }
    }

    /**
     * Cancels every interaction of a caged player, whatever the action or hand.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!isCountdownParticipant(event.getPlayer())) {
            return;
        }
        event.setCancelled(true);
        notifyBlocked(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!isCountdownParticipant(event.getPlayer())) {
            return;
        }
        // Teleports with cause PLUGIN pass, which is the cause of a plain Player.teleport call;
        // causes such as COMMAND or ENDER_PEARL are blocked.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {
            return;
        }
        event.setCancelled(true);
        notifyBlocked(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Fall protection is checked before the participant test and for any player. The first
        // fall damage after release is cancelled and spends the flag, and the fall distance is
        // reset to zero.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && plugin.getStartCageManager() != null
                && plugin.getStartCageManager().consumeFallDamageProtection(player.getUniqueId())) {
            event.setCancelled(true);
            player.setFallDistance(0f);
            return;
        }
        // Participants take no damage of any other cause, and no warning is sent.
        if (isCountdownParticipant(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // A caged victim is shielded silently; only a caged attacker, who started the hit, is
        // warned.
        if (isCountdownParticipant(victim)) {
            event.setCancelled(true);
            return;
        }
        if (event.getDamager() instanceof Player attacker && isCountdownParticipant(attacker)) {
            event.setCancelled(true);
            notifyBlocked(attacker);
        }
    }

    /**
     * Removing protected blocks from the explosion's block list leaves the cage shell standing
     * while the rest of the blast proceeds.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(this::isProtected);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isProtected);
    }

    /**
     * False when the plugin has no start-cage manager, which makes every handler a no-op for
     * blocks.
     */
    private boolean isProtected(Block block) {
        return plugin.getStartCageManager() != null && plugin.getStartCageManager().isProtectedBlock(block);
    }

    /**
     * Null players, such as a missing damager, count as non-participants.
     */
    private boolean isCountdownParticipant(Player player) {
        return player != null && plugin.getStartCageManager() != null
                && plugin.getStartCageManager().isCountdownParticipant(player.getUniqueId());
    }

    /**
     * The text comes from alarm.start-cages.blocked-message, with a built-in default, and goes out
     * through the "warnings" notification channel.
     */
    private void notifyBlocked(Player player) {
        NotificationUtil.send(player, plugin, "warnings",
            plugin.getConfig().getString("alarm.start-cages.blocked-message", "&cWarte bis der Start-Countdown vorbei ist."));
    }
}
