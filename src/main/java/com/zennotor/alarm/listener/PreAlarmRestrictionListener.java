/*
 * Cancels block breaking, block placing, player damage and hunger loss while no alarm is active.
 * Each handler passes its own toggle under pre-alarm-restrictions to isBlocked, which also checks
 * the master enabled switch, the alarm state and the operator bypass. Only the block handlers send
 * a warning to the player.
 */
package com.zennotor.alarm.listener;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.NotificationUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;

public class PreAlarmRestrictionListener implements Listener {
    private final MinecraftAlarm plugin;

    public PreAlarmRestrictionListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isBlocked(event.getPlayer(), plugin.getConfig().getBoolean("pre-alarm-restrictions.block-break", true)))
            return;
        event.setCancelled(true);
        notifyBlocked(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isBlocked(event.getPlayer(), plugin.getConfig().getBoolean("pre-alarm-restrictions.block-place", true)))
            return;
        event.setCancelled(true);
        notifyBlocked(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Only players are protected; damage to any other entity passes through.
        if (event.getEntity() instanceof Player player) {
            if (!isBlocked(player, plugin.getConfig().getBoolean("pre-alarm-restrictions.prevent-damage", true)))
                return;
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        // Only a drop in food level is cancelled, while eating still applies: 18 to 20 passes, but
        // 20 to 19 is cancelled.
        if (event.getFoodLevel() >= player.getFoodLevel())
            return;
        if (!isBlocked(player, plugin.getConfig().getBoolean("pre-alarm-restrictions.prevent-hunger", true)))
            return;
        event.setCancelled(true);
    }

    /**
     * Returns true only when the feature toggle and master switch are on, no alarm is active, and
     * the player is not an exempt operator.
     */
    private boolean isBlocked(Player player, boolean featureEnabled) {
        if (!featureEnabled)
            return false;
        if (!plugin.getConfig().getBoolean("pre-alarm-restrictions.enabled", true))
            return false;
        if (plugin.getAlarmManager().isActive())
            return false;

        // With op-bypass true an operator is never blocked; with it false, operators are blocked
        // like everyone else.
        boolean opBypass = plugin.getConfig().getBoolean("pre-alarm-restrictions.op-bypass", true);
        return !opBypass || !player.isOp();
    }

    private void notifyBlocked(Player player) {
        // Goes to the "warnings" channel with configurable text and a built-in default.
        NotificationUtil.send(player, plugin, "warnings",
                plugin.getConfig().getString("pre-alarm-restrictions.message",
                        "&cVor Alarm-Start ist diese Aktion deaktiviert."));
    }
}
