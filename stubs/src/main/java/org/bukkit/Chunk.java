// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    /** Every chunk can be made, so this always loads it. */
    public boolean load(boolean generate) {
        world.loadChunk(x, z);
        return true;
    }

    /** Loads the chunk with its entities, as the server does, and lists them. */
    public List<Entity> getEntities() {
        world.loadChunk(x, z);
        return world.getEntities().stream().filter(e -> equals(e.getLocation().getChunk())).toList();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * world.hashCode() + x) + z;
    }
}
