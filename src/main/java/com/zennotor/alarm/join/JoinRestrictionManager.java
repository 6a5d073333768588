/*
 * Holds the join-restriction settings read from the plugin config, plus an open/locked flag that
 * lives only in memory. The constructor calls reload once, and the flag starts locked. Only
 * openServer and lockServer change the flag.
 */
package com.zennotor.alarm.join;

import com.zennotor.alarm.MinecraftAlarm;

public class JoinRestrictionManager {

    private final MinecraftAlarm plugin;
    private boolean enabled;
    private boolean opBypass;
    private String mode;

    /**
     * Volatile, so a change made on one thread is seen by reads on another. It is never saved, so
     * each new instance starts locked.
     */
    private volatile boolean serverOpen = false; // In-Memory State

    public JoinRestrictionManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Both sides of the && must pass: a null premium manager or an inactive feature gives
        // false before the config key is read.
        boolean join = plugin.getPremiumManager() != null && plugin.getPremiumManager().isFeatureActive("join-restriction.enabled");
        this.enabled = join && plugin.getConfig().getBoolean("join-restriction.enabled", false);
        this.opBypass = plugin.getConfig().getBoolean("join-restriction.op-bypass", true);
        // Upper-cased, so a configured "team_only" is stored as "TEAM_ONLY".
        this.mode = plugin.getConfig().getString("join-restriction.mode", "TEAM_ONLY").toUpperCase();
    }

    public boolean isEnabled() { return enabled; }

    public boolean isServerOpen() { return serverOpen; }

    public void openServer() { this.serverOpen = true; }

    public void lockServer() { this.serverOpen = false; }

    public boolean isOpBypass() { return opBypass; }

    public String getMode() { return mode; }

    public String getLockedMessage() {
        // Read from the config on each call instead of being cached by reload.
        return plugin.getConfig().getString("join-restriction.messages.locked",
                "&cDer Server ist aktuell gesperrt. Bitte warte auf die Freigabe.");
    }

    public String getNoTeamMessage() {
        return plugin.getConfig().getString("join-restriction.messages.no-team",
                "&cDu bist noch keinem Team zugeteilt. Bitte warte auf die Zuweisung.");
    }
}
