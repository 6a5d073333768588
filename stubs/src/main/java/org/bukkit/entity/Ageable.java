// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** Age in ticks: negative is a baby, 0 or more an adult. */
public class Ageable extends LivingEntity {

    private int age;

    public Ageable(EntityType type, Location location) {
        super(type, location);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
