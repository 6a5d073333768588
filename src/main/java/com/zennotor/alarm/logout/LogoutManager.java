/*
 * Decides whether a quit is punishable and routes it either to a dummy adapter or to a stored
 * penalty flag. On the next join, that flag triggers a teleport, glowing and optional elimination.
 * handleQuit and handleJoin are the entry points; the dummy adapter is rebuilt from config on each
 * reload. Quit exemptions and protected glow are kept as in-memory expiry timestamps per UUID, and
 * shutdown clears the glow timestamps.
 */
package com.zennotor.alarm.logout;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Tracks players who log out illegally. Depending on the mode, either a
 * logout dummy stands in for them while they are offline, or on the next
 * join they are teleported to the world spawn, marked with glowing and
 * optionally eliminated.
 */
public class LogoutManager {

    private final MinecraftAlarm plugin;
    private final Map<UUID, Long> exemptUntil = new HashMap<>();
    private final Map<UUID, Long> protectedGlowUntil = new HashMap<>();
    /**
     * Read from config on every reload; a DUMMY mode only takes effect if a working adapter was
     * built.
     */
    private LogoutPenaltyMode mode = LogoutPenaltyMode.NORMAL;
    private LogoutDummyAdapter dummyAdapter = new NoopLogoutDummyAdapter();
    /**
     * Set during shutdown so that quits caused by the server stopping are not treated as illegal;
     * reload clears it again.
     */
    private volatile boolean shuttingDown;

    public LogoutManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        // Loads mode and adapter right away, so the manager is usable once construction finishes.
        reload();
    }

    public void reload() {
        this.shuttingDown = false;
        this.mode = LogoutPenaltyMode.fromString(plugin.getConfig().getString("logout-penalty.mode", "NORMAL"));
        rebuildDummyAdapter();
    }

    public void shutdown() {
        shuttingDown = true;
        protectedGlowUntil.clear();
        shutdownDummyAdapter();
    }

    /**
     * A logout is illegal while the player is in combat, outside the border,
     * or while the alarm is active outside the allowed playtime.
     */
    public boolean isIllegalLogout(Player player) {
        if (shuttingDown || !plugin.isEnabled()) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("logout-penalty.enabled", true)) {
            return false;
        }
        boolean inCombat = plugin.getCombatManager().isInCombat(player);
        boolean outsideBorder = plugin.getBorderManager().isOutsideBorder(player);
        boolean restricted = plugin.getAlarmManager().isActive() && !plugin.getPlaytimeManager().isAllowedNow();
        return inCombat || outsideBorder || restricted;
    }

    /** Record that this player logged out illegally. */
    public void flagPenalty(Player player) {
        flagPenalty(player.getUniqueId());
    }

    public void flagPenalty(UUID uuid) {
        plugin.getDataManager().setPenalty(uuid, true);
    }

    /**
     * Allows only the next quit of this player within the given seconds
     * without the logout penalty.
     */
    public void exemptNextQuitPenalty(Player player, int seconds) {
        // At least one second: seconds=5 stores now+5000 ms, while 0 or negative values store
        // now+1000 ms.
        exemptUntil.put(player.getUniqueId(), System.currentTimeMillis() + Math.max(1, seconds) * 1000L);
    }

    /**
     * One-shot check: the stored entry is removed whether it is still valid or has expired, so
     * each exemption is used at most once.
     */
    public boolean consumeQuitExemption(Player player) {
        Long until = exemptUntil.get(player.getUniqueId());
        if (until == null) {
            return false;
        }
        if (until < System.currentTimeMillis()) {
            exemptUntil.remove(player.getUniqueId());
            return false;
        }
        exemptUntil.remove(player.getUniqueId());
        return true;
    }

    /**
     * Called on join. Applies the punishment if the player
     * previously logged out illegally, then clears the flag.
     */
    public void applyPenaltyOnJoin(Player player) {
        if (!plugin.getDataManager().hasPenalty(player.getUniqueId())) {
            return;
        }

        // Send the player to the spawn of the main world.
        World main = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
        if (main != null) {
            player.teleport(main.getSpawnLocation());
        }

        if (plugin.getConfig().getBoolean("logout-penalty.penalty-glowing", true)) {
            // The config gives seconds and the effect needs ticks at 20 per second, so the default
            // 300 s becomes 6000 ticks.
            int durationTicks = plugin.getConfig().getInt("logout-penalty.glow-duration-seconds", 300) * 20;
            protectGlow(player, durationTicks);
        }

        if (plugin.getConfig().getBoolean("logout-penalty.eliminate-on-join", true)) {
            plugin.getDataManager().setDead(player.getUniqueId(), true);
            plugin.getDataManager().setEliminated(player.getUniqueId(), true);
            plugin.getTeamManager().evaluateTeamWipe(player);
            // Runs after the dead and eliminated flags are stored, so team-wipe checks and
            // dead-state handling see the player as eliminated.
            plugin.getDeathManager().enforceDeadState(player);
        }

        String message = plugin.getConfig().getString("logout-penalty.broadcast-message",
                "&cPlayer %player% logged out illegally and has been punished.");
        NotificationUtil.broadcast(plugin, "announcements", message.replace("%player%", player.getName()));

        // Clear the flag - it has been processed.
        plugin.getDataManager().setPenalty(player.getUniqueId(), false);
    }

    /**
     * Reports whether a penalty glow is still in force and drops entries that have expired, so
     * this call also cleans up stale timestamps.
     */
    public boolean hasProtectedGlow(Player player) {
        if (player == null) {
            return false;
        }
        Long until = protectedGlowUntil.get(player.getUniqueId());
        if (until == null) {
            return false;
        }
        if (until <= System.currentTimeMillis()) {
            protectedGlowUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public void protectGlow(Player player, int durationTicks) {
        if (player == null || durationTicks <= 0) {
            return;
        }
        // One tick is 50 ms, so 6000 ticks expire 300000 ms from now; the effect is hidden from
        // particles and icons.
        protectedGlowUntil.put(player.getUniqueId(), System.currentTimeMillis() + durationTicks * 50L);
        player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, durationTicks, 0, false, false, false));
    }

    public void reapplyProtectedGlow(Player player) {
        if (!hasProtectedGlow(player)) {
            return;
        }
        // Restores glowing for the time left: 1234 ms gives 24 ticks; there is always at least 1
        // tick, even right at expiry.
        long millisLeft = Math.max(50L, protectedGlowUntil.get(player.getUniqueId()) - System.currentTimeMillis());
        int ticksLeft = (int) Math.max(1L, millisLeft / 50L);
        player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, ticksLeft, 0, false, false, false));
    }

    public void handleQuit(Player player) {
        if (shuttingDown || !plugin.isEnabled()) {
            return;
        }
        // The exemption is used up before legality is checked, so it is spent even if this quit
        // would have been legal anyway.
        if (consumeQuitExemption(player)) {
            return;
        }
        if (!isIllegalLogout(player)) {
            return;
        }
        // A dummy replaces the flag only if it actually spawned; when spawning fails, the code
        // still falls back to flagging the penalty.
        if (isDummyModeActive() && dummyAdapter.spawnDummy(player)) {
            return;
        }
        flagPenalty(player);
    }

    public void handleJoin(Player player) {
        // Removes the player's dummy before checking the flag; a dummy that was killed while they
        // were offline has already set the flag.
        dummyAdapter.removeDummy(player.getUniqueId());
        applyPenaltyOnJoin(player);
    }

    public void handleDummyKilled(UUID ownerUuid, String ownerName, Player killer) {
        // Flagging the owner means their next join runs applyPenaltyOnJoin, even after the
        // elimination here.
        flagPenalty(ownerUuid);
        if (plugin.getConfig().getBoolean("logout-penalty.eliminate-on-join", false)) {
            plugin.getDataManager().setDead(ownerUuid, true);
            plugin.getDataManager().setEliminated(ownerUuid, true);
            plugin.getTeamManager().evaluateTeamWipe(ownerUuid);
        }

        String killMessage = plugin.getConfig().getString("logout-penalty.dummy.kill-message", "");
        if (killMessage != null && !killMessage.isBlank()) {
            NotificationUtil.broadcast(plugin, "announcements", killMessage
                    .replace("%player%", ownerName)
                    .replace("%killer%", killer.getName()));
        }
    }

    public boolean isDummyModeActive() {
        return mode == LogoutPenaltyMode.DUMMY && dummyAdapter.isAvailable();
    }

    /**
     * Always starts from a clean no-op adapter after tearing down the old one. A FancyNpcs adapter
     * is only kept when the penalty is enabled, mode is DUMMY and FancyNpcs is running.
     */
    private void rebuildDummyAdapter() {
        shutdownDummyAdapter();
        dummyAdapter = new NoopLogoutDummyAdapter();

        if (!plugin.getConfig().getBoolean("logout-penalty.enabled", true)) {
            return;
        }
        if (mode != LogoutPenaltyMode.DUMMY) {
            return;
        }
        if (!plugin.getServer().getPluginManager().isPluginEnabled("FancyNpcs")) {
            plugin.getLogger().warning("Logout-Dummy-Mode ist aktiv, aber FancyNpcs fehlt. Es wird auf den normalen Logout-Penalty-Fallback gewechselt.");
            return;
        }

        try {
            FancyNpcsLogoutDummyAdapter adapter = new FancyNpcsLogoutDummyAdapter(plugin, this);
            dummyAdapter = adapter;
            // The adapter is registered as a listener so its NPC interaction handler receives
            // hits; shutdownDummyAdapter unregisters it again.
            plugin.getServer().getPluginManager().registerEvents(adapter, plugin);
        } catch (Throwable ex) {
            plugin.getLogger().warning("FancyNpcs-Integration fuer Logout-Dummys konnte nicht geladen werden: " + ex.getMessage());
            dummyAdapter = new NoopLogoutDummyAdapter();
        }
    }

    private void shutdownDummyAdapter() {
        if (dummyAdapter == null) {
            return;
        }
        dummyAdapter.shutdown();
        // Unregisters the old adapter's handlers, so that after a reload no two adapters react to
        // the same NPC event.
        if (dummyAdapter instanceof Listener listener) {
            HandlerList.unregisterAll(listener);
        }
    }
}
