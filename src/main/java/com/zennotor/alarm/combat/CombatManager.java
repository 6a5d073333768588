package com.zennotor.alarm.combat;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.WebhookUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Combat tags: a PvP hit tags attacker and victim for combat.tag-seconds. The tags live in memory
 * only; a timer ends expired ones and tells the player.
 */
public class CombatManager {

    private final MinecraftAlarm plugin;
    /**
     * Tag end as epoch milliseconds per player.
     */
    private final Map<UUID, Long> combatUntil = new HashMap<>();
    private int tagSeconds;
    private BukkitTask task;

    public CombatManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Running tags keep their end time; the new duration applies from the next hit.
        tagSeconds = Math.max(0, plugin.getConfig().getInt("combat.tag-seconds", 15));
    }

    public void startTask() {
        if (task != null) {
            task.cancel();
        }
        // Once per second, like the scoreboard countdown.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::expireTags, 20L, 20L);
    }

    /**
     * Tags both players. A fight counts as new when one of them was not tagged yet; a new fight
     * between two different teams goes to the combat webhook.
     */
    public void tag(Player attacker, Player victim) {
        boolean newFight = !isInCombat(attacker) || !isInCombat(victim);
        long until = System.currentTimeMillis() + tagSeconds * 1000L;
        combatUntil.put(attacker.getUniqueId(), until);
        combatUntil.put(victim.getUniqueId(), until);
        if (newFight) {
            notifyTeamFight(attacker, victim);
        }
    }

    public boolean isInCombat(Player player) {
        Long until = combatUntil.get(player.getUniqueId());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Rounds up, so 1 ms left still shows as 1 second; 0 when untagged.
     */
    public int getRemainingCombatSeconds(Player player) {
        Long until = combatUntil.get(player.getUniqueId());
        if (until == null) {
            return 0;
        }
        long left = until - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.ceil(left / 1000.0);
    }

    /**
     * Drops the tag silently (death, forced teleport).
     */
    public void untag(Player player) {
        combatUntil.remove(player.getUniqueId());
    }

    private void expireTags() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = combatUntil.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (entry.getValue() > now) {
                continue;
            }
            it.remove();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                MessageUtil.send(player, plugin, "&aDu bist nicht mehr im Kampf.");
            }
        }
    }

    private void notifyTeamFight(Player attacker, Player victim) {
        Team attackerTeam = plugin.getTeamManager().getTeam(attacker.getUniqueId());
        Team victimTeam = plugin.getTeamManager().getTeam(victim.getUniqueId());
        if (attackerTeam == null || victimTeam == null || attackerTeam.getId().equals(victimTeam.getId())) {
            return;
        }
        Location loc = victim.getLocation();
        WebhookUtil.sendCombatNotification(plugin, attackerTeam.getName(), victimTeam.getName(),
                attacker.getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
