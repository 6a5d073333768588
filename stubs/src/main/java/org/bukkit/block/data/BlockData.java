// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.block.data;

import java.util.Locale;
import org.bukkit.Material;

/** A block's data is only its material here (no block properties). */
public class BlockData implements Cloneable {

    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /** "minecraft:stone"; Material.matchMaterial reads it back. */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public BlockData clone() {
        return new BlockData(material);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData other && other.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }
}
