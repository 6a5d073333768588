// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Projectile {

    private FireworkMeta fireworkMeta = new FireworkMeta();

    public Firework(Location location) {
        super(EntityType.FIREWORK_ROCKET, location);
    }

    public FireworkMeta getFireworkMeta() {
        return fireworkMeta;
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.fireworkMeta = meta;
    }
}
