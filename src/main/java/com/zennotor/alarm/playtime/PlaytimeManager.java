/*
 * Tracks daily playtime per player and dimension and enforces per-dimension caps, an optional
 * total cap and an optional clock-time window. reload copies config values into fields, and
 * startTasks schedules two repeating jobs: a window check every 40 ticks and a time counter every
 * 1200 ticks. Both jobs do nothing while the alarm manager reports inactive. Used seconds live in
 * the data manager under the keys "overworld", "nether" and "end", and every check here reads them
 * back from there. A player who runs out gets a 15 quit-penalty exemption, is untagged from
 * combat, is warned and is teleported to a spawn.
 */
package com.zennotor.alarm.playtime;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.AlarmPrefix;
import com.zennotor.alarm.util.NotificationUtil;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class PlaytimeManager {

    private final MinecraftAlarm plugin;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

    private LocalTime windowStart;
    private LocalTime windowEnd;
    private boolean kickOutsideWindow;
    /**
     * Threshold in seconds; once remaining time is at or below it, a warning goes out on each
     * counting run.
     */
    private int warningSecondsLeft;
    /**
     * Per-dimension limits in minutes; a value of 0 or below means no per-dimension cap for that
     * key.
     */
    private final Map<String, Integer> dimensionLimits = new HashMap<>();
    private int globalLimitMinutes;
    private BukkitTask restrictionTask;
    /**
     * Both task handles are kept so that startTasks can cancel the old jobs before scheduling new
     * ones.
     */
    private BukkitTask dimensionTimerTask;

    public PlaytimeManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String start = plugin.getConfig().getString("playtime.playable-window.start", "17:00");
        String end = plugin.getConfig().getString("playtime.playable-window.end", "18:00");
        try {
            windowStart = LocalTime.parse(start, formatter);
            windowEnd = LocalTime.parse(end, formatter);
        } catch (DateTimeParseException ex) {
            windowStart = LocalTime.of(17, 0);
            windowEnd = LocalTime.of(18, 0);
        }
        kickOutsideWindow = plugin.getConfig().getBoolean("playtime.kick-outside-window", true);
        warningSecondsLeft = plugin.getConfig().getInt("playtime.warning-seconds-left", 300);
        // Rebuilt from scratch on each reload, so edited limits replace the old ones.
        dimensionLimits.clear();
        dimensionLimits.put("overworld", plugin.getConfig().getInt("playtime.limits-minutes.overworld", 60));
        dimensionLimits.put("nether", plugin.getConfig().getInt("playtime.limits-minutes.nether", 15));
        dimensionLimits.put("end", plugin.getConfig().getInt("playtime.limits-minutes.end", 20));
        // Global cap across all dimensions; 0 disables the global cap and keeps per-dimension only
        globalLimitMinutes = plugin.getConfig().getInt("playtime.limits-minutes.total", 0);
    }

    /**
     * Calling this again cancels the running jobs first, so time is not counted twice as fast
     * after a restart.
     */
    public void startTasks() {
        if (restrictionTask != null) {
            restrictionTask.cancel();
        }
        if (dimensionTimerTask != null) {
            dimensionTimerTask.cancel();
        }
        // At 20 ticks per second, 40 ticks is 2 seconds, and the first run also waits that long.
        restrictionTask = Bukkit.getScheduler().runTaskTimer(plugin, this::enforcePlayableWindow, 40L, 40L);
        // Update every minute (20 ticks * 60)
        dimensionTimerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickDimensionTime, 1200L, 1200L);
    }

    /**
     * Returns true unless both the feature and the window are enabled; the window defaults to
     * disabled, so a default config never restricts by clock.
     */
    public boolean isAllowedNow() {
        if (!plugin.getConfig().getBoolean("playtime.enabled", true)) {
            return true;
        }
        if (!plugin.getConfig().getBoolean("playtime.playable-window.enabled", false)) {
            return true;
        }
        LocalTime now = LocalTime.now();
        return isWithinWindow(now, windowStart, windowEnd);
    }

    /**
     * Both bounds are inclusive. With 17:00–18:00, 18:00 is allowed but 18:00:30 is not. With
     * 22:00–02:00, 23:00 is inside and 12:00 is outside, because it is both before the start and
     * after the end. Equal bounds allow the whole day.
     */
    public static boolean isWithinWindow(LocalTime now, LocalTime windowStart, LocalTime windowEnd) {
        if (windowStart.equals(windowEnd)) {
            return true;
        }
        if (windowStart.isBefore(windowEnd) || windowStart.equals(windowEnd)) {
            return !now.isBefore(windowStart) && !now.isAfter(windowEnd);
        }
        // Wrap around midnight
        return !(now.isBefore(windowStart) && now.isAfter(windowEnd));
    }

    /**
     * Restricts only while the alarm is active. Outside the window it either kicks every online
     * player or sets their walk speed to 0 and repeats the warning on every run; once play is
     * allowed again, a walk speed of 0 goes back to the default 0.2.
     */
    private void enforcePlayableWindow() {
        if (!plugin.getAlarmManager().isActive() || isAllowedNow()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Only a walk speed of exactly 0 is reset, so other walk speeds are left as they
                // are.
                if (player.getWalkSpeed() == 0F) player.setWalkSpeed(0.2F);
            }
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (kickOutsideWindow) {
                // The exemption is set before the kick, so the forced disconnect is not counted as
                // a penalized quit.
                plugin.getLogoutManager().exemptNextQuitPenalty(player, 15);
                plugin.getCombatManager().untag(player);
                player.kickPlayer(AlarmPrefix.apply(plugin, "&cDer Server ist aktuell ausserhalb der Spielzeit."));
            } else {
                player.setWalkSpeed(0F);
                NotificationUtil.send(player, plugin, "warnings", plugin.getConfig().getString(
                    "messages.warning.gameplay-restricted",
                    "&cGameplay ist aktuell gesperrt."
                ));
            }
        }
    }

    /**
     * Each run adds a flat 60 seconds to the player's current dimension, however long they have
     * actually been there since the last run.
     */
    private void tickDimensionTime() {
        if (!plugin.getAlarmManager().isActive()) {
            return;
        }
        if (!isAllowedNow()) {
            return; // don't count time outside allowed window
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            String dimKey = mapDimension(player.getWorld());
            if (dimKey == null) {
                continue;
            }
            // A dimension key with no stored limit counts as 0, meaning no cap.
            int perDimLimit = dimensionLimits.getOrDefault(dimKey, 0);
            boolean globalEnabled = globalLimitMinutes > 0;
            if (perDimLimit <= 0 && !globalEnabled) {
                continue; // no limits to enforce
            }
            UUID uuid = player.getUniqueId();
            // Increase per-dimension elapsed time
            int secondsUsed = plugin.getDataManager().getDimensionSeconds(uuid, dimKey) + 60;
            // The new total is saved before any check, so the minute that ends the time still
            // counts.
            plugin.getDataManager().setDimensionSeconds(uuid, dimKey, secondsUsed);
            // Enforce global cap first if enabled
            if (globalEnabled) {
                int totalUsed = getTotalUsedSeconds(uuid);
                // Example: a 90-minute cap is 5400 seconds; overworld 3000 plus nether 1800 plus
                // end 600 leaves 0, so the player is sent to spawn.
                int globalRemaining = globalLimitMinutes * 60 - totalUsed;
                if (globalRemaining <= 0) {
                    Location spawn = player.getWorld().getSpawnLocation();
                    // The spawn of the world named in alarm.world-name is preferred; if that world
                    // is not loaded, the current world's spawn is used.
                    World main = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
                    if (main != null) spawn = main.getSpawnLocation();
                    plugin.getLogoutManager().exemptNextQuitPenalty(player, 15);
                    plugin.getCombatManager().untag(player);
                    NotificationUtil.send(player, plugin, "warnings", plugin.getConfig().getString(
                        "messages.warning.playtime-global-expired",
                        "&cDeine gesamte Spielzeit fuer heute ist abgelaufen."
                    ));
                    player.teleport(spawn);
                    continue;
                }
                if (globalRemaining <= warningSecondsLeft) {
                    // Integer division can give 0 when under a minute is left, for example 45 /
                    // 60; the floor of 1 avoids showing "0 minutes".
                    int minutes = Math.max(1, globalRemaining / 60);
                    String msg = plugin.getConfig().getString(
                        "messages.warning.playtime-global-remaining",
                        "&eDu hast noch %minutes% Minute(n) Spielzeit gesamt."
                    ).replace("%minutes%", String.valueOf(minutes));
                    NotificationUtil.send(player, plugin, "warnings", msg);
                    // While the global warning is shown, only a per-dimension expiry is still
                    // enforced this run.
                    if (perDimLimit <= 0 || secondsUsed < perDimLimit * 60) continue;
                }
            }
            // Then enforce per-dimension cap if set
            if (perDimLimit > 0) {
                // Example: a nether limit of 15 gives 900 seconds; with 660 used, 240 remain,
                // which is at most 300, so "4" minutes is shown.
                int remaining = perDimLimit * 60 - secondsUsed;
                if (remaining <= 0) {
                    Location spawn = player.getWorld().getSpawnLocation();
                    World main = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
                    if (main != null) spawn = main.getSpawnLocation();
                    plugin.getLogoutManager().exemptNextQuitPenalty(player, 15);
                    plugin.getCombatManager().untag(player);
                    NotificationUtil.send(player, plugin, "warnings", plugin.getConfig().getString(
                        "messages.warning.playtime-expired",
                        "&cDeine Zeit in dieser Dimension ist fuer heute abgelaufen."
                    ));
                    player.teleport(spawn);
                } else if (remaining <= warningSecondsLeft) {
                    int minutes = Math.max(1, remaining / 60);
                    String msg = plugin.getConfig().getString(
                        "messages.warning.playtime-remaining",
                        "&eDu hast noch %minutes% Minute(n) in dieser Dimension."
                    ).replace("%minutes%", String.valueOf(minutes));
                    NotificationUtil.send(player, plugin, "warnings", msg);
                }
            }
        }
    }

    /**
     * Reads only the stored counters, without checking the alarm state or the window. The total
     * cap is checked even in worlds with no mapped dimension, which otherwise return true.
     */
    public boolean hasDimensionTimeLeft(Player player) {
        UUID uuid = player.getUniqueId();
        // Check global first
        if (globalLimitMinutes > 0) {
            int totalUsed = getTotalUsedSeconds(uuid);
            if (totalUsed >= globalLimitMinutes * 60) {
                return false;
            }
        }
        // Then check per-dimension if configured
        String dimKey = mapDimension(player.getWorld());
        if (dimKey == null) {
            return true;
        }
        int perDimLimit = dimensionLimits.getOrDefault(dimKey, 0);
        if (perDimLimit <= 0) {
            return true;
        }
        int used = plugin.getDataManager().getDimensionSeconds(uuid, dimKey);
        return used < perDimLimit * 60;
    }

    /**
     * Returns Integer.MAX_VALUE when neither cap applies; PlaytimeListener treats that value as
     * "no limits". Each part is clamped at 0, so an overrun never gives a negative result.
     */
    public int getRemainingDimensionSeconds(Player player) {
        UUID uuid = player.getUniqueId();
        // Returns minimal remaining considering both global and per-dimension (if configured)
        int remainingGlobal = Integer.MAX_VALUE;
        if (globalLimitMinutes > 0) {
            int totalUsed = getTotalUsedSeconds(uuid);
            remainingGlobal = Math.max(0, globalLimitMinutes * 60 - totalUsed);
        }
        String dimKey = mapDimension(player.getWorld());
        int remainingPer = Integer.MAX_VALUE;
        if (dimKey != null) {
            int perDimLimit = dimensionLimits.getOrDefault(dimKey, 0);
            if (perDimLimit > 0) {
                int used = plugin.getDataManager().getDimensionSeconds(uuid, dimKey);
                remainingPer = Math.max(0, perDimLimit * 60 - used);
            }
        }
        return Math.min(remainingGlobal, remainingPer);
    }

    public void resetAllTrackedPlaytime() {
        // Clears every stored dimension counter for all players through the data manager.
        plugin.getDataManager().resetAllDimensionPlaytime();
    }

    /**
     * Adds all three keys, even for dimensions that have no cap of their own, so that time in them
     * still counts toward the total cap.
     */
    private int getTotalUsedSeconds(UUID uuid) {
        int overworld = plugin.getDataManager().getDimensionSeconds(uuid, "overworld");
        int nether = plugin.getDataManager().getDimensionSeconds(uuid, "nether");
        int end = plugin.getDataManager().getDimensionSeconds(uuid, "end");
        return overworld + nether + end;
    }

    private String mapDimension(World world) {
        // Any other environment maps to null, and callers then skip per-dimension counting for
        // that world.
        switch (world.getEnvironment()) {
            case NORMAL: return "overworld";
            case NETHER: return "nether";
            case THE_END: return "end";
            default: return null;
        }
    }
}
