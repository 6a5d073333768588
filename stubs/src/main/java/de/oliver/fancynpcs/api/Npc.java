// Stand-in of the FancyNpcs plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package de.oliver.fancynpcs.api;

import org.bukkit.entity.Entity;

/**
 * A plain NPC: its data, whether it is saved, and whether it is shown. It has no world entity;
 * create() gives it an entity id from the server's id counter, as the client-side entity gets.
 */
public class Npc {

    private final NpcData data;
    private boolean saveToFile = true;
    private int entityId;
    private boolean spawned;

    public Npc(NpcData data) {
        this.data = data;
    }

    public NpcData getData() {
        return data;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public void create() {
        if (entityId == 0) {
            entityId = Entity.allocateEntityId();
        }
    }

    public void spawnForAll() {
        spawned = true;
    }

    public void removeForAll() {
        spawned = false;
    }

    public int getEntityId() {
        return entityId;
    }
}
