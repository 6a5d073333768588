// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {

    String getName();

    boolean isEnabled();

    File getDataFolder();

    void onEnable();

    void onDisable();
}
