/*
 * Shows each online player a glow on their online teammates only, visible to that viewer's client
 * and refreshed once per second by a scheduled task. Each tick recomputes, per viewer, who shares
 * the viewer's team, sends the glow for those and removes it for anyone no longer in that set;
 * appliedGlowByViewer records what was sent so removals can be targeted. The enabled flag is read
 * only in startTask, so a reload takes effect the next time startTask is called.
 */
package com.zennotor.alarm.team;

import com.zennotor.alarm.MinecraftAlarm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class TeamGlowManager {

    private final MinecraftAlarm plugin;
    /**
     * Viewer UUID to the UUIDs of targets this viewer has been sent a glow for.
     */
    private final Map<UUID, Set<UUID>> appliedGlowByViewer = new HashMap<>();

    private BukkitTask task;
    private boolean enabled;

    public TeamGlowManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("team.glow-only-teammates", true);
    }

    public void startTask() {
        // Cancels any earlier timer first, so calling startTask twice never leaves two timers
        // running.
        stopTask();
        if (!enabled) {
            return;
        }

        // First run after 20 ticks, then every 20 ticks, about once a second at the normal tick
        // rate.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Viewers stop seeing the glow now, not when its 30 s run out.
        appliedGlowByViewer.forEach((viewerId, targetIds) -> {
            Player viewer = Bukkit.getPlayer(viewerId);
            for (UUID targetId : targetIds) {
                Player target = Bukkit.getPlayer(targetId);
                if (viewer != null && target != null) viewer.sendPotionEffectChangeRemove(target, PotionEffectType.GLOWING);
            }
        });
        appliedGlowByViewer.clear();
    }

    private void tick() {
        Set<UUID> onlineViewerIds = new HashSet<>();

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            onlineViewerIds.add(viewer.getUniqueId());

            Set<UUID> shouldSeeGlow = new HashSet<>();
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (viewer.getUniqueId().equals(target.getUniqueId())) {
                    continue;
                }

                if (plugin.getTeamManager().isSameTeam(viewer, target)) {
                    shouldSeeGlow.add(target.getUniqueId());
                }
            }

            Set<UUID> currentlyApplied = appliedGlowByViewer.computeIfAbsent(viewer.getUniqueId(), ignored -> new HashSet<>());

            for (UUID targetId : shouldSeeGlow) {
                Player target = Bukkit.getPlayer(targetId);
                if (target == null || !target.isOnline()) {
                    continue;
                }
                // A 600-tick duration outlasts the one-second refresh, so the glow never lapses
                // between ticks; ambient, particles and icon are off, and the target itself gains
                // no real effect.
                viewer.sendPotionEffectChange(target, new PotionEffect(PotionEffectType.GLOWING, 600, 0, false, false, false));
                currentlyApplied.add(targetId);
            }

            Set<UUID> toRemove = new HashSet<>(currentlyApplied);
            // Targets glowing for this viewer before but not now, e.g. someone who left the team.
            toRemove.removeAll(shouldSeeGlow);

            for (UUID targetId : toRemove) {
                Player target = Bukkit.getPlayer(targetId);
                if (target != null && target.isOnline()) {
                    viewer.sendPotionEffectChangeRemove(target, PotionEffectType.GLOWING);
                }
                currentlyApplied.remove(targetId);
            }
        }

        // Offline viewers lose their entry, so a rejoining viewer starts with an empty set.
        appliedGlowByViewer.keySet().removeIf(viewerId -> !onlineViewerIds.contains(viewerId));
    }
}
