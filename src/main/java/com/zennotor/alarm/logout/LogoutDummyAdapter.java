package com.zennotor.alarm.logout;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Backend for logout dummies. When spawnDummy returns false, the quit is handled with the normal
 * penalty flag.
 */
public interface LogoutDummyAdapter {

    boolean isAvailable();

    boolean spawnDummy(Player player);

    void removeDummy(UUID ownerUuid);

    void shutdown();
}
