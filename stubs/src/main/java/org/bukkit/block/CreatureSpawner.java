// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {

    private EntityType spawnedType;

    public CreatureSpawner(Block block) {
        super(block);
        this.spawnedType = block.getWorld().getSpawnerType(block);
    }

    /** Null for an empty spawner. */
    public EntityType getSpawnedType() {
        return spawnedType;
    }

    public void setSpawnedType(EntityType type) {
        this.spawnedType = type;
    }

    @Override
    protected void writeBack() {
        getWorld().setSpawnerType(getBlock(), spawnedType);
    }
}
