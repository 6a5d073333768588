/*
 * Tracks the alarm's run state: whether it is active or paused, an optional safe phase timed
 * against the wall clock, and when the border starts shrinking. start reads the safe-phase and
 * border settings from config, then either starts the shrink at once or schedules it through the
 * Bukkit scheduler to fire when the safe phase ends. The global pause, the safe-phase pause and
 * the border pause freeze remaining times as millisecond counts and cancel the scheduled task. The
 * matching resume calls turn those counts back into deadlines and ticks. The border is driven
 * through the plugin's border manager, and the enabled flag is saved back to config.
 */
package com.zennotor.alarm.alarm;

import com.zennotor.alarm.MinecraftAlarm;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class AlarmManager {

    private final MinecraftAlarm plugin;
    private boolean active;
    private boolean paused;
    /**
     * Wall-clock deadline of a running safe phase. It is 0 when there is no phase or while the
     * phase is frozen.
     */
    private long safePhaseEndMillis;
    /**
     * Time left in the safe phase while paused or safe-paused. resume and resumeSafePhase turn it
     * back into a deadline.
     */
    private long pausedSafePhaseRemainingMillis;
    private boolean safePhasePaused;
    private BukkitTask delayedBorderStartTask;
    /**
     * Deadline of the scheduled border start. cancelDelayedBorderStart resets it to 0, and 0 is
     * read as no pending delay.
     */
    private long delayedBorderStartAtMillis;
    /**
     * Delay left before the border start, stored while a pause has cancelled the scheduled task.
     */
    private long pausedBorderDelayRemainingMillis;
    /**
     * Set once the shrink begins in this run. From then on, pause and resume go to the border
     * manager instead of the delay.
     */
    private boolean borderShrinkStarted;

    public AlarmManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        // The active state comes from saved config, so after a restart start() returns false if
        // alarm.enabled was saved as true.
        this.active = plugin.getConfig().getBoolean("alarm.enabled", false);
        this.safePhasePaused = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPaused() {
        return active && paused;
    }

    /**
     * Returns false if the alarm is already running. Otherwise it clears all pause state, saves
     * alarm.enabled, and either starts the shrink or schedules it.
     */
    public boolean start() {
        if (active) {
            return false;
        }

        active = true;
        paused = false;
        pausedSafePhaseRemainingMillis = 0L;
        safePhasePaused = false;
        pausedBorderDelayRemainingMillis = 0L;
        borderShrinkStarted = false;

        int safeMinutes = plugin.getConfig().getInt("alarm.safe-phase.minutes", 0);
        boolean safeEnabled = plugin.getConfig().getBoolean("alarm.safe-phase.enabled", false);
        boolean shrinkDuringSafe = plugin.getConfig().getBoolean("border.shrink-during-safe-phase", true);

        // For example, 10 safe minutes gives a deadline 600,000 ms from now, while a disabled
        // phase or 0 minutes leaves the deadline at 0.
        if (safeEnabled && safeMinutes > 0) {
            safePhaseEndMillis = System.currentTimeMillis() + (safeMinutes * 60_000L);
        } else {
            safePhaseEndMillis = 0L;
        }

        plugin.getConfig().set("alarm.enabled", true);
        plugin.saveConfig();

        cancelDelayedBorderStart();

        // The start is delayed only when the border must wait out the safe phase, and the border
        // manager first gets applyActiveBorderState.
        if (safeEnabled && safeMinutes > 0 && !shrinkDuringSafe) {
            plugin.getBorderManager().applyActiveBorderState();

            // Converts minutes to server ticks at 20 per second, so 10 minutes gives 12,000 ticks,
            // matching the millisecond deadline set next.
            long delayTicks = safeMinutes * 60L * 20L;
            delayedBorderStartAtMillis = System.currentTimeMillis() + (safeMinutes * 60_000L);
            delayedBorderStartTask = Bukkit.getScheduler().runTaskLater(plugin, this::startBorderShrinkNow, delayTicks);
        } else {
            startBorderShrinkNow();
        }

        return true;
    }

    /**
     * Resets every field, cancels the pending start and saves alarm.enabled as false, then removes
     * graves and stops the border tasks.
     */
    public void stop() {
        active = false;
        paused = false;
        safePhaseEndMillis = 0L;
        pausedSafePhaseRemainingMillis = 0L;
        safePhasePaused = false;
        pausedBorderDelayRemainingMillis = 0L;
        borderShrinkStarted = false;
        delayedBorderStartAtMillis = 0L;
        cancelDelayedBorderStart();

        plugin.getConfig().set("alarm.enabled", false);
        plugin.saveConfig();

        // The grave manager may be null, so graves are removed only when it exists.
        if (plugin.getGraveManager() != null) {
            plugin.getGraveManager().removeAllGraves(true);
        }

        plugin.getBorderManager().stopTasks();
        plugin.getBorderManager().applyCurrentBorderState();
    }

    /**
     * Fails when inactive or already paused. Otherwise it freezes the safe phase and any scheduled
     * border start, and pauses a running shrink.
     */
    public boolean pause() {
        if (!active || paused) {
            return false;
        }

        paused = true;
        // If the phase is already safe-paused, its remaining time was stored then, so it is not
        // read again.
        if (!safePhasePaused) {
            pausedSafePhaseRemainingMillis = getRunningSafePhaseRemainingMillis();
            safePhaseEndMillis = 0L;
        }
        if (!borderShrinkStarted && delayedBorderStartTask != null && delayedBorderStartAtMillis > 0L) {
            // At least one second is kept, so a delay about to fire still waits after resume; for
            // example, 300 ms left is stored as 1,000 ms.
            pausedBorderDelayRemainingMillis = Math.max(1000L, delayedBorderStartAtMillis - System.currentTimeMillis());
            cancelDelayedBorderStart();
        } else if (borderShrinkStarted) {
            // Only a started shrink drops the delay; one frozen before, with the safe phase or by
            // border pause, is kept.
            pausedBorderDelayRemainingMillis = 0L;
        }
        if (borderShrinkStarted) {
            plugin.getBorderManager().pauseShrinking();
        }
        return true;
    }

    /**
     * Fails unless active and paused. It restores the safe-phase deadline from the frozen time,
     * then continues the border along one of four paths.
     */
    public boolean resume() {
        if (!active || !paused) {
            return false;
        }

        paused = false;
        // A frozen remainder of 0 means no phase was running, so the deadline stays 0.
        if (!safePhasePaused && pausedSafePhaseRemainingMillis > 0L) {
            safePhaseEndMillis = System.currentTimeMillis() + pausedSafePhaseRemainingMillis;
            pausedSafePhaseRemainingMillis = 0L;
        } else if (!safePhasePaused) {
            safePhaseEndMillis = 0L;
        }
        if (borderShrinkStarted) {
            plugin.getBorderManager().resumeShrinking();
        } else if (safePhasePaused && pausedBorderDelayRemainingMillis > 0L) {
            // A delay frozen with the safe phase stays frozen until resumeSafePhase.
        } else if (pausedBorderDelayRemainingMillis > 0L) {
            // Converts milliseconds to ticks at 50 ms each, rounded up and at least 1, so 1,234 ms
            // gives 25 ticks.
            long remainingTicks = Math.max(1L, (long) Math.ceil(pausedBorderDelayRemainingMillis / 50.0D));
            delayedBorderStartAtMillis = System.currentTimeMillis() + pausedBorderDelayRemainingMillis;
            delayedBorderStartTask = Bukkit.getScheduler().runTaskLater(plugin, this::startBorderShrinkNow, remainingTicks);
            pausedBorderDelayRemainingMillis = 0L;
        } else {
            // With no shrink and no frozen delay, the shrink starts now. This also covers a skip
            // done while paused, because startBorderShrinkNow ignores calls made during a pause.
            startBorderShrinkNow();
        }
        return true;
    }

    /**
     * A safe-paused phase still counts as in progress, but a global pause hides it.
     */
    public boolean isInSafePhase() {
        if (!active || paused) {
            return false;
        }

        return safePhasePaused || safePhaseEndMillis > System.currentTimeMillis();
    }

    public int getSafePhaseRemainingSeconds() {
        // While the phase is frozen, the stored time is reported rounded up, so 1,500 ms gives 2
        // seconds.
        if (active && (paused || safePhasePaused) && pausedSafePhaseRemainingMillis > 0) {
            return (int) Math.ceil(pausedSafePhaseRemainingMillis / 1_000.0);
        }

        if (!isInSafePhase()) {
            return 0;
        }

        long remaining = safePhaseEndMillis - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0;
        }

        return (int) Math.ceil(remaining / 1_000.0);
    }

    public boolean isSafePhasePaused() {
        return active && safePhasePaused;
    }

    /**
     * Pauses a started shrink through the border manager, or freezes a scheduled start, and
     * returns false when neither exists. It skips the global-pause check because no task is
     * scheduled during a global pause.
     */
    public boolean pauseBorderProgress() {
        if (!active) {
            return false;
        }

        if (borderShrinkStarted) {
            return plugin.getBorderManager().pauseShrinking();
        }

        if (delayedBorderStartTask != null && delayedBorderStartAtMillis > 0L) {
            pausedBorderDelayRemainingMillis = Math.max(1000L, delayedBorderStartAtMillis - System.currentTimeMillis());
            cancelDelayedBorderStart();
            return true;
        }

        return false;
    }

    /**
     * Refused while globally paused, since resume() restarts the border in that case.
     */
    public boolean resumeBorderProgress() {
        if (!active || paused) {
            return false;
        }

        if (borderShrinkStarted) {
            return plugin.getBorderManager().resumeShrinking();
        }

        if (pausedBorderDelayRemainingMillis > 0L) {
            long remainingTicks = Math.max(1L, (long) Math.ceil(pausedBorderDelayRemainingMillis / 50.0D));
            delayedBorderStartAtMillis = System.currentTimeMillis() + pausedBorderDelayRemainingMillis;
            delayedBorderStartTask = Bukkit.getScheduler().runTaskLater(plugin, this::startBorderShrinkNow, remainingTicks);
            pausedBorderDelayRemainingMillis = 0L;
            return true;
        }

        return false;
    }

    /**
     * Only a running phase with time left can be frozen, and the frozen time is kept in
     * pausedSafePhaseRemainingMillis.
     */
    public boolean pauseSafePhase() {
        if (!active || paused || safePhasePaused) {
            return false;
        }

        long remaining = getRunningSafePhaseRemainingMillis();
        if (remaining <= 0L) {
            return false;
        }

        pausedSafePhaseRemainingMillis = remaining;
        safePhaseEndMillis = 0L;
        safePhasePaused = true;

        // A border start waiting on the safe phase is frozen along with it, and resumeSafePhase
        // restarts it.
        if (!borderShrinkStarted && delayedBorderStartTask != null && delayedBorderStartAtMillis > 0L) {
            pausedBorderDelayRemainingMillis = Math.max(1000L, delayedBorderStartAtMillis - System.currentTimeMillis());
            cancelDelayedBorderStart();
        }
        return true;
    }

    /**
     * Restarts the clock from the frozen time and reschedules any border delay still frozen,
     * whether the safe-phase pause or pauseBorderProgress froze it.
     */
    public boolean resumeSafePhase() {
        if (!active || paused || !safePhasePaused || pausedSafePhaseRemainingMillis <= 0L) {
            return false;
        }

        safePhasePaused = false;
        safePhaseEndMillis = System.currentTimeMillis() + pausedSafePhaseRemainingMillis;

        if (!borderShrinkStarted && pausedBorderDelayRemainingMillis > 0L) {
            long remainingTicks = Math.max(1L, (long) Math.ceil(pausedBorderDelayRemainingMillis / 50.0D));
            delayedBorderStartAtMillis = System.currentTimeMillis() + pausedBorderDelayRemainingMillis;
            delayedBorderStartTask = Bukkit.getScheduler().runTaskLater(plugin, this::startBorderShrinkNow, remainingTicks);
            pausedBorderDelayRemainingMillis = 0L;
        }
        return true;
    }

    /**
     * Ends a running or safe-paused phase at once and returns false when there is none. An
     * unstarted shrink starts right away, replacing any scheduled or frozen delay.
     */
    public boolean skipSafePhase() {
        if (!active) {
            return false;
        }

        boolean hasSafePhase = safePhasePaused || safePhaseEndMillis > System.currentTimeMillis();
        if (!hasSafePhase) {
            return false;
        }

        safePhasePaused = false;
        pausedSafePhaseRemainingMillis = 0L;
        safePhaseEndMillis = 0L;

        if (!borderShrinkStarted) {
            cancelDelayedBorderStart();
            pausedBorderDelayRemainingMillis = 0L;
            startBorderShrinkNow();
        }
        return true;
    }

    /**
     * Saves the new length and enables the phase only for positive minutes. On an active alarm it
     * then restarts the phase at the full new length from now, discarding the time already
     * elapsed.
     */
    public void setSafePhaseMinutes(int minutes) {
        plugin.getConfig().set("alarm.safe-phase.minutes", minutes);
        plugin.getConfig().set("alarm.safe-phase.enabled", minutes > 0);
        plugin.saveConfig();

        if (!active) {
            return;
        }

        if (minutes <= 0) {
            skipSafePhase();
            return;
        }

        long millis = minutes * 60_000L;
        if (safePhasePaused || paused) {
            pausedSafePhaseRemainingMillis = millis;
            safePhaseEndMillis = 0L;
        } else {
            safePhaseEndMillis = System.currentTimeMillis() + millis;
        }

        // The border delay is reset to the same length only when the shrink waits for the safe
        // phase and has not started. While paused, the delay is stored frozen instead.
        if (!borderShrinkStarted && !plugin.getConfig().getBoolean("border.shrink-during-safe-phase", true)) {
            cancelDelayedBorderStart();
            if (safePhasePaused || paused) {
                pausedBorderDelayRemainingMillis = millis;
            } else {
                // For example, 3 minutes gives 3,600 ticks, and the max keeps the delay at least
                // one tick.
                long delayTicks = Math.max(1L, minutes * 60L * 20L);
                delayedBorderStartAtMillis = System.currentTimeMillis() + millis;
                delayedBorderStartTask = Bukkit.getScheduler().runTaskLater(plugin, this::startBorderShrinkNow, delayTicks);
                pausedBorderDelayRemainingMillis = 0L;
            }
        }
    }

    /**
     * Works like setSafePhaseMinutes but reads the length and enabled flag from config. It returns
     * true even when the phase is turned off by skipping.
     */
    public boolean reloadSafePhase() {
        if (!active) {
            return false;
        }

        int safeMinutes = plugin.getConfig().getInt("alarm.safe-phase.minutes", 0);
        boolean safeEnabled = plugin.getConfig().getBoolean("alarm.safe-phase.enabled", false);

        if (!safeEnabled || safeMinutes <= 0) {
            skipSafePhase();
            return true;
        }

        long millis = safeMinutes * 60_000L;
        if (safePhasePaused || paused) {
            pausedSafePhaseRemainingMillis = millis;
            safePhaseEndMillis = 0L;
        } else {
            safePhaseEndMillis = System.currentTimeMillis() + millis;
        }

        if (!borderShrinkStarted && !plugin.getConfig().getBoolean("border.shrink-during-safe-phase", true)) {
            cancelDelayedBorderStart();
            if (safePhasePaused || paused) {
                pausedBorderDelayRemainingMillis = millis;
            } else {
                long delayTicks = Math.max(1L, safeMinutes * 60L * 20L);
                delayedBorderStartAtMillis = System.currentTimeMillis() + millis;
                delayedBorderStartTask = Bukkit.getScheduler().runTaskLater(plugin, this::startBorderShrinkNow, delayTicks);
                pausedBorderDelayRemainingMillis = 0L;
            }
        }
        return true;
    }

    /**
     * Returns 0 when no deadline is set or it has passed, so callers always get a value of 0 or
     * more.
     */
    private long getRunningSafePhaseRemainingMillis() {
        if (safePhaseEndMillis <= System.currentTimeMillis()) {
            return 0L;
        }
        return safePhaseEndMillis - System.currentTimeMillis();
    }

    private void startBorderShrinkNow() {
        // This guard allows only one shrink start per run and blocks a late start while inactive
        // or paused.
        if (!active || paused || borderShrinkStarted) {
            return;
        }

        cancelDelayedBorderStart();
        borderShrinkStarted = true;
        plugin.getBorderManager().startShrinking();
    }

    private void cancelDelayedBorderStart() {
        if (delayedBorderStartTask != null) {
            delayedBorderStartTask.cancel();
            delayedBorderStartTask = null;
        }
        // Cleared even when there is no task, because the pause paths check this value to decide
        // whether a delay is pending.
        delayedBorderStartAtMillis = 0L;
    }

}
