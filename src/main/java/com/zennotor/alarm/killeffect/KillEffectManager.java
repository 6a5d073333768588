/*
 * Spawns one particle effect, chosen at random, at a given location. The effects are defined in
 * killeffects.yml in the plugin data folder. The constructor calls reload, which copies the
 * bundled file there when it is absent and loads it, so config is set before playRandomEffect
 * runs. Each call picks one child of "effects" with equal odds and reads its particle name, count,
 * offsets and speed, falling back to defaults for missing keys.
 */
package com.zennotor.alarm.killeffect;

import com.zennotor.alarm.MinecraftAlarm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class KillEffectManager {

    private final MinecraftAlarm plugin;
    private FileConfiguration config;
    private final Random random = new Random();

    public KillEffectManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "killeffects.yml");
        if (!file.exists()) {
            // Passing false to saveResource leaves an existing file in place; it only runs here
            // when the file is missing.
            plugin.saveResource("killeffects.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public void playRandomEffect(Location location) {
        if (!plugin.getPremiumManager().isFeatureActive("kill-effects.enabled")) return;
        if (location.getWorld() == null) return;

        ConfigurationSection effects = config.getConfigurationSection("effects");
        if (effects == null) return;

        // getKeys(false) returns only the direct children, which are the effect names. They are
        // copied into a list so one can be picked by index: with three effects, nextInt(3) yields
        // 0, 1 or 2.
        List<String> keys = new ArrayList<>(effects.getKeys(false));
        if (keys.isEmpty()) return;

        String key = keys.get(random.nextInt(keys.size()));
        ConfigurationSection effect = effects.getConfigurationSection(key);
        // A key whose value is a plain value rather than a section is skipped without any effect.
        if (effect == null) return;

        String particleName = effect.getString("particle", "FLAME");
        int count = effect.getInt("count", 20);
        double offsetX = effect.getDouble("offset-x", 0.3);
        double offsetY = effect.getDouble("offset-y", 0.5);
        double offsetZ = effect.getDouble("offset-z", 0.3);
        double speed = effect.getDouble("speed", 0.1);

        try {
            // valueOf needs the exact enum name, so the name is upper-cased first ("flame" works).
            // An unknown name throws IllegalArgumentException, which is logged as a warning
            // instead.
            Particle particle = Particle.valueOf(particleName.toUpperCase());
            // Location.add changes the passed object in place, so the caller's location ends up
            // one block higher.
            location.getWorld().spawnParticle(particle, location.add(0, 1, 0), count, offsetX, offsetY, offsetZ, speed);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[KillEffects] Unbekannter Partikel: " + particleName);
        }
    }
}
