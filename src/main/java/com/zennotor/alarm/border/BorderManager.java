/*
 * Drives the world border of the configured alarm world. It sets the border to the start size
 * around the spawn, shrinks it to the end size over a configured time, and during the shrink runs
 * repeating tasks that damage players outside the border and can broadcast progress. Shrink state
 * consists of shrinkingRunning, shrinkingPaused and shrinkEndMillis, the wall-clock time the
 * vanilla border transition should end; pause, resume and speed-up rebuild the transition from it.
 * Those three return false until startShrinking has set shrinkingRunning, and stopTasks resets the
 * state. reload reads settings from config, and the setters for start size, end size and duration
 * write theirs back.
 */
package com.zennotor.alarm.border;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class BorderManager {

    private final MinecraftAlarm plugin;
    private double startSize;
    private double endSize;
    /**
     * Converted to seconds for the vanilla transition and to milliseconds for shrinkEndMillis.
     */
    private int durationMinutes;
    /**
     * Health removed per run of the damage task, separate from the vanilla border's own damage
     * settings.
     */
    private double outsideDamage;
    private int warningDistance;
    private int warningTimeSeconds;
    private double damageBuffer;

    private boolean announceEnabled;
    private int announceIntervalSeconds;
    private String announceMessage;

    private BukkitTask borderDamageTask;
    private BukkitTask borderAnnounceTask;
    private boolean shrinkingPaused;
    private boolean shrinkingRunning;
    /**
     * Zero whenever no shrink is running.
     */
    private long shrinkEndMillis;
    /**
     * Milliseconds left at the moment of pausing, kept until resume rebuilds the transition from
     * it.
     */
    private long pausedRemainingShrinkMillis;

    public BorderManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        // Config is read at once, so getters return configured values before any shrink starts.
        reload();
    }

    /**
     * Only the fields change: the world border and running tasks are left alone. New announcement
     * settings take effect the next time startRunningTasks runs.
     */
    public void reload() {
        startSize = plugin.getConfig().getDouble("border.start-size", 1700.0);
        endSize = plugin.getConfig().getDouble("border.end-size", 1500.0);
        durationMinutes = plugin.getConfig().getInt("border.shrink-duration-minutes", 25);
        outsideDamage = plugin.getConfig().getDouble("border.outside-damage", 2.0);
        warningDistance = plugin.getConfig().getInt("border.warning-distance", 256);
        warningTimeSeconds = plugin.getConfig().getInt("border.warning-time-seconds", 30);
        damageBuffer = plugin.getConfig().getDouble("border.damage-buffer", 0.0);
        announceEnabled = plugin.getConfig().getBoolean("border.progress-announcement.enabled", false);
        announceIntervalSeconds = plugin.getConfig().getInt("border.progress-announcement.interval-seconds", 60);
        announceMessage = plugin.getConfig().getString(
            "border.progress-announcement.message",
            "&6Border aktuell: &e%current% &7-> &c%target%"
        );
    }

    /**
     * Startet das Schrumpfen der Border von der Start- auf die End-Größe.
     */
    public void startShrinking() {
        // When the border is disabled nothing changes and shrinkingRunning stays false.
        if (!plugin.getConfig().getBoolean("border.enabled", true)) {
            return;
        }

        // Resets centre and size to the start values first, so each shrink begins at startSize.
        applyActiveBorderState();

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return;

        WorldBorder border = world.getWorldBorder();

        // Starte Schrumpfen
        border.setSize(endSize, durationMinutes * 60L);
        shrinkingRunning = true;
        shrinkingPaused = false;
        pausedRemainingShrinkMillis = 0L;
        // With the defaults, 1700 shrinks to 1500 over 25 minutes: the border gets 1500 seconds,
        // and shrinkEndMillis is set to now plus 1,500,000.
        shrinkEndMillis = System.currentTimeMillis() + (durationMinutes * 60000L);

        startRunningTasks();
    }

    public void applyActiveBorderState() {
        if (!plugin.getConfig().getBoolean("border.enabled", true)) {
            return;
        }

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return;

        WorldBorder border = world.getWorldBorder();

        // The world spawn is the fallback centre, and a spawn set through the plugin's spawn
        // manager replaces it. Only X and Z matter for a border.
        double centerX = world.getSpawnLocation().getX();
        double centerZ = world.getSpawnLocation().getZ();

        if (plugin.getSpawnManager() != null && plugin.getSpawnManager().hasSpawn()) {
            centerX = plugin.getSpawnManager().getSpawn().getX();
            centerZ = plugin.getSpawnManager().getSpawn().getZ();
        }

        border.setCenter(centerX, centerZ);
        border.setWarningDistance(warningDistance);
        border.setWarningTime(warningTimeSeconds);
        border.setDamageBuffer(damageBuffer);
        border.setSize(startSize);
    }

    /**
     * Warning settings are always applied. Centre and size are touched only while no alarm is
     * active, so a running alarm's border is left as it is. A configured spawn border takes
     * precedence over the start size.
     */
    public void applyCurrentBorderState() {
        if (!plugin.getConfig().getBoolean("border.enabled", true)) {
            return;
        }

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return;

        WorldBorder border = world.getWorldBorder();
        border.setWarningDistance(warningDistance);
        border.setWarningTime(warningTimeSeconds);
        border.setDamageBuffer(damageBuffer);

        if (!plugin.getAlarmManager().isActive()) {
            if (plugin.getSpawnManager() != null && plugin.getSpawnManager().hasSpawnBorder()) {
                plugin.getSpawnManager().applySpawnBorder();
            } else {
                double centerX = world.getSpawnLocation().getX();
                double centerZ = world.getSpawnLocation().getZ();
                if (plugin.getSpawnManager() != null && plugin.getSpawnManager().hasSpawn()) {
                    centerX = plugin.getSpawnManager().getSpawn().getX();
                    centerZ = plugin.getSpawnManager().getSpawn().getZ();
                }
                border.setCenter(centerX, centerZ);
                border.setSize(startSize);
            }
        }
    }

    /**
     * Jumps at once without a transition and leaves the shrink flags and shrinkEndMillis
     * unchanged.
     */
    public void setBorderNow(double size) {
        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return;

        world.getWorldBorder().setSize(size);
    }

    /**
     * Persists the value and, outside an alarm, shows it on the border right away.
     */
    public void setStartSize(double startSize) {
        this.startSize = startSize;
        plugin.getConfig().set("border.start-size", startSize);
        plugin.saveConfig();
        if (!plugin.getAlarmManager().isActive()) {
            applyCurrentBorderState();
        }
    }

    /**
     * Read only by startShrinking, resumeShrinking and makeCurrentShrinkMoreAggressive, so it does
     * not alter a transition already under way.
     */
    public void setEndSize(double endSize) {
        this.endSize = endSize;
        plugin.getConfig().set("border.end-size", endSize);
        plugin.saveConfig();
    }

    /**
     * Only the next startShrinking uses the new duration.
     */
    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
        plugin.getConfig().set("border.shrink-duration-minutes", durationMinutes);
        plugin.saveConfig();
    }

    public double getStartSize() {
        return startSize;
    }

    public double getEndSize() {
        return endSize;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Runs every 40 ticks. With the default 2.0 and 20 ticks per second, a player outside loses 2
     * health every 2 seconds.
     */
    private void damageOutsidePlayers() {
        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return;

        for (Player player : world.getPlayers()) {
            if (isOutsideBorder(player)) {
                player.damage(outsideDamage);
            }
        }
    }

    // WorldBorder in Minecraft ist quadratisch um den Mittelpunkt, nicht radial
    public boolean isOutsideBorder(Player player) {
        return isOutsideBorder(player.getLocation());
    }

    /**
     * Uses the border of the location's own world, not the configured one. For example, with
     * centre (0, 0) and size 1500, halfSize is 750, so x = 751 is outside while x = 750 is still
     * inside.
     */
    public boolean isOutsideBorder(Location loc) {
        WorldBorder border = loc.getWorld().getWorldBorder();
        Location center = border.getCenter();
        double halfSize = border.getSize() / 2.0;

        // Prüfe X-Achse (Ost-West)
        if (Math.abs(loc.getX() - center.getX()) > halfSize) {
            return true;
        }

        // Prüfe Z-Achse (Nord-Süd)
        if (Math.abs(loc.getZ() - center.getZ()) > halfSize) {
            return true;
        }

        return false;
    }

    public double getCurrentBorderSize() {
        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        // Falls back to the configured start size when the world is not loaded.
        if (world == null) return startSize;

        return world.getWorldBorder().getSize();
    }

    public double getTargetBorderSize() {
        return endSize;
    }

    /**
     * Unlike stopRunningTasksOnly, this also clears the shrink state, while the vanilla border
     * transition itself keeps running.
     */
    public void stopTasks() {
        shrinkingRunning = false;
        shrinkingPaused = false;
        shrinkEndMillis = 0L;
        pausedRemainingShrinkMillis = 0L;

        if (borderDamageTask != null) {
            borderDamageTask.cancel();
            borderDamageTask = null;
        }

        if (borderAnnounceTask != null) {
            borderAnnounceTask.cancel();
            borderAnnounceTask = null;
        }
    }

    private void announceProgress() {
        if (!plugin.getAlarmManager().isActive()) return;
        if (plugin.getAlarmManager().isPaused()) return;

        // Locale.US keeps a dot as decimal separator. For example, a size of 1623.46 prints as
        // "1623.5" and a target of 1500 as "1500.0".
        String text = announceMessage
            .replace("%current%", String.format(Locale.US, "%.1f", getCurrentBorderSize()))
            .replace("%target%", String.format(Locale.US, "%.1f", endSize));

        NotificationUtil.broadcast(plugin, "announcements", text);
    }

    public boolean pauseShrinking() {
        if (!shrinkingRunning || shrinkingPaused) {
            return false;
        }

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return false;

        WorldBorder border = world.getWorldBorder();
        long now = System.currentTimeMillis();
        // At least one second is kept, so resume always builds a transition of positive length.
        pausedRemainingShrinkMillis = Math.max(1000L, shrinkEndMillis - now);
        double currentSize = border.getSize();
        // Setting the current size without a time ends the vanilla transition, which freezes the
        // border where it is.
        border.setSize(currentSize);
        shrinkingPaused = true;
        // Stopping the tasks means no damage or announcements happen while paused.
        stopRunningTasksOnly();
        return true;
    }

    public boolean resumeShrinking() {
        if (!shrinkingRunning || !shrinkingPaused) {
            return false;
        }

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return false;

        WorldBorder border = world.getWorldBorder();
        // Rounds up to whole seconds. For example, 12,300 ms left becomes 13 seconds.
        long remainingSeconds = Math.max(1L, (long) Math.ceil(pausedRemainingShrinkMillis / 1000.0));
        border.setSize(endSize, remainingSeconds);
        shrinkEndMillis = System.currentTimeMillis() + (remainingSeconds * 1000L);
        shrinkingPaused = false;
        pausedRemainingShrinkMillis = 0L;
        startRunningTasks();
        return true;
    }

    private void startRunningTasks() {
        // Cancelling first keeps repeated calls from leaving duplicate timers.
        stopRunningTasksOnly();

        borderDamageTask = Bukkit.getScheduler().runTaskTimer(
            plugin,
            this::damageOutsidePlayers,
            40L,
            40L
        );

        // The interval in seconds is multiplied by 20 ticks, so 60 gives 1200 ticks. An interval
        // of zero or less schedules no announcements.
        if (announceEnabled && announceIntervalSeconds > 0) {
            borderAnnounceTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::announceProgress,
                announceIntervalSeconds * 20L,
                announceIntervalSeconds * 20L
            );
        }
    }

    private void stopRunningTasksOnly() {
        if (borderDamageTask != null) {
            borderDamageTask.cancel();
            borderDamageTask = null;
        }

        if (borderAnnounceTask != null) {
            borderAnnounceTask.cancel();
            borderAnnounceTask = null;
        }
    }

    public boolean isShrinkingRunning() {
        return shrinkingRunning;
    }

    public boolean isShrinkingPaused() {
        return shrinkingPaused;
    }

    /**
     * Scales the time left by a factor strictly between 0 and 1 and restarts the transition toward
     * endSize. For example, 600,000 ms left at factor 0.5 gives 300,000 ms, which is 300 seconds.
     * The floors apply at every step: with 4 s actually left, remaining is taken as 10,000 ms,
     * factor 0.5 gives 5,000, which is raised back to 10,000, so the new transition lasts 10
     * seconds.
     */
    public boolean makeCurrentShrinkMoreAggressive(double factor) {
        if (!shrinkingRunning || shrinkingPaused) {
            return false;
        }

        World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (world == null) return false;
        if (factor <= 0.0 || factor >= 1.0) return false;

        long now = System.currentTimeMillis();
        long remainingMillis = Math.max(10_000L, shrinkEndMillis - now);
        long fasterMillis = Math.max(10_000L, (long) Math.ceil(remainingMillis * factor));
        long fasterSeconds = Math.max(10L, (long) Math.ceil(fasterMillis / 1000.0));

        // Sofort kürzere Zielzeit setzen, damit der Beschleunigungseffekt direkt spielseitig sichtbar wird.
        world.getWorldBorder().setSize(endSize, fasterSeconds);
        // Moving the end time keeps later pause and speed-up calls measuring from the new
        // transition.
        shrinkEndMillis = now + (fasterSeconds * 1000L);
        return true;
    }
}
