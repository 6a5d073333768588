/*
 * Placeholder adapter used when dummy mode is off or FancyNpcs cannot be loaded: it reports
 * unavailable, never spawns, and its teardown does nothing.
 */
package com.zennotor.alarm.logout;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class NoopLogoutDummyAdapter implements LogoutDummyAdapter {

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean spawnDummy(Player player) {
        return false;
    }

    @Override
    public void removeDummy(UUID ownerUuid) {
    }

    @Override
    public void shutdown() {
    }
}
