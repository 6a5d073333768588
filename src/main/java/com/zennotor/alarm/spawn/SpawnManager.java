/*
 * Stores the spawn point, a spawn-border radius and per-player first-join flags in spawn.yml in
 * the plugin data folder. load(), which the constructor calls, reads the file, creating it if
 * absent, and caches the spawn location and radius in fields. Each setter updates both the cache
 * and the YAML and saves right away. applySpawnBorder turns the cached radius into a world border
 * centred on the spawn.
 */
package com.zennotor.alarm.spawn;

import com.zennotor.alarm.MinecraftAlarm;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class SpawnManager {

    private final MinecraftAlarm plugin;
    private File spawnFile;
    private FileConfiguration spawnData;
    private Location spawnLocation;
    private double spawnBorderRadius;

    public SpawnManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        spawnFile = new File(plugin.getDataFolder(), "spawn.yml");
        if (!spawnFile.exists()) {
            try { spawnFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().warning("Konnte spawn.yml nicht erstellen: " + e.getMessage());
            }
        }
        spawnData = YamlConfiguration.loadConfiguration(spawnFile);
        if (spawnData.contains("spawn.world")) {
            String worldName = spawnData.getString("spawn.world", "world");
            World world = Bukkit.getWorld(worldName);
            // If the world is not loaded, spawnLocation keeps its earlier value, which is null on
            // the first load, so hasSpawn reports false.
            if (world != null) {
                double x = spawnData.getDouble("spawn.x", 0);
                double y = spawnData.getDouble("spawn.y", 64);
                double z = spawnData.getDouble("spawn.z", 0);
                float yaw = (float) spawnData.getDouble("spawn.yaw", 0);
                float pitch = (float) spawnData.getDouble("spawn.pitch", 0);
                spawnLocation = new Location(world, x, y, z, yaw, pitch);
            }
        }
        // The default of 0 means no border, since hasSpawnBorder needs a positive radius.
        spawnBorderRadius = spawnData.getDouble("spawn-border.radius", 0);
    }

    public void save() {
        try { spawnData.save(spawnFile); } catch (IOException e) {
            plugin.getLogger().severe("Konnte spawn.yml nicht speichern: " + e.getMessage());
        }
    }

    public void setSpawn(Location location) {
        // The clone keeps later changes to the caller's Location from moving the stored spawn.
        this.spawnLocation = location.clone();
        spawnData.set("spawn.world", location.getWorld().getName());
        spawnData.set("spawn.x", location.getX());
        spawnData.set("spawn.y", location.getY());
        spawnData.set("spawn.z", location.getZ());
        // Yaw and pitch are stored as doubles and cast back to float in load().
        spawnData.set("spawn.yaw", (double) location.getYaw());
        spawnData.set("spawn.pitch", (double) location.getPitch());
        save();
    }

    public Location getSpawn() { return spawnLocation; }

    public boolean hasSpawn() { return spawnLocation != null; }

    public void setSpawnBorderRadius(double radius) {
        this.spawnBorderRadius = radius;
        spawnData.set("spawn-border.radius", radius);
        save();
        // Wenn kein Alarm aktiv ist, Rand sofort anwenden
        if (!plugin.getAlarmManager().isActive()) {
            applySpawnBorder();
        }
    }

    public double getSpawnBorderRadius() { return spawnBorderRadius; }

    /**
     * Requiring a spawn here lets applySpawnBorder use spawnLocation without a null check.
     */
    public boolean hasSpawnBorder() { return spawnBorderRadius > 0 && hasSpawn(); }

    /** Setzt den WorldBorder auf den Spawn-Bereich an. */
    public void applySpawnBorder() {
        if (!hasSpawnBorder()) return;
        World world = spawnLocation.getWorld();
        if (world == null) return;
        WorldBorder border = world.getWorldBorder();
        border.setCenter(spawnLocation.getX(), spawnLocation.getZ());
        // The border size is a full edge length, so radius 50 gives size 100, reaching 50 blocks
        // from the spawn along x and z.
        border.setSize(spawnBorderRadius * 2);
        border.setWarningDistance(3);
        border.setWarningTime(0);
        border.setDamageBuffer(0.5);
    }

    public boolean hasJoinedBefore(UUID uuid) {
        // Keys are "joined.<uuid>", and players with no entry read as false.
        return spawnData.getBoolean("joined." + uuid, false);
    }

    public void markJoinedBefore(UUID uuid) {
        spawnData.set("joined." + uuid, true);
        // The file is written on every first join.
        save();
    }
}
