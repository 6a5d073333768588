// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * The blocks along a player's line of sight from its eyes, each block once, up to maxDistance
 * blocks away. Steps in small increments along the view direction.
 */
public class BlockIterator implements Iterator<Block> {

    private static final double STEP = 0.05;

    private final World world;
    private final Location start;
    private final Vector step;
    private final int steps;
    private int done;
    private Block last;
    private Block next;

    public BlockIterator(Player entity, int maxDistance) {
        Location eye = entity.getEyeLocation();
        this.world = eye.getWorld();
        this.start = eye;
        this.step = eye.getDirection().multiply(STEP);
        this.steps = (int) Math.ceil(maxDistance / STEP);
        advance();
    }

    private void advance() {
        next = null;
        while (done <= steps) {
            Location at = start.clone().add(step.clone().multiply(done++));
            Block block = world.getBlockAt(at);
            if (!block.equals(last)) {
                last = block;
                next = block;
                return;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Block next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        Block result = next;
        advance();
        return result;
    }
}
