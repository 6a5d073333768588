package com.zennotor.alarm.combat;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Player-versus-player hits: blocked during the safe phase and between teammates (unless friendly
 * fire is on), otherwise both players are tagged.
 */
public class CombatListener implements Listener {

    private final MinecraftAlarm plugin;

    public CombatListener(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH so hits already cancelled by other listeners (start cage, carry, pre-alarm) never tag.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = null;
        if (event.getDamager() instanceof Player player) {
            attacker = player;
        } else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        // Own projectiles (e.g. an ender pearl) are no fight.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        if (plugin.getAlarmManager().isInSafePhase()) {
            event.setCancelled(true);
            MessageUtil.send(attacker, plugin, "&cWährend der Safephase ist PvP deaktiviert.");
            return;
        }
        if (plugin.getTeamManager().isSameTeam(attacker, victim) && !plugin.getTeamManager().isFriendlyFireAllowed()) {
            event.setCancelled(true);
            return;
        }
        plugin.getCombatManager().tag(attacker, victim);
    }
}
