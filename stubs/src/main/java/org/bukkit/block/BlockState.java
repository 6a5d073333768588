// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A snapshot of a block taken by Block.getState(); update() writes it back. */
public class BlockState {

    private final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return type;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    /**
     * Writes the snapshot back. Without force nothing is written when the block has turned into
     * another material meanwhile; with force the block gets the snapshot's material back.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) {
                return false;
            }
            block.setType(type, applyPhysics);
        }
        writeBack();
        return true;
    }

    /** Stand-in bookkeeping: subclasses write their own data back to the block here. */
    protected void writeBack() {
    }
}
