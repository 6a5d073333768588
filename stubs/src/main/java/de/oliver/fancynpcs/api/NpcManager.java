// Stand-in of the FancyNpcs plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package de.oliver.fancynpcs.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Registered NPCs by their internal name; registering a name again replaces the old NPC. */
public class NpcManager {

    private final Map<String, Npc> npcs = new LinkedHashMap<>();

    public synchronized void registerNpc(Npc npc) {
        npcs.put(npc.getData().getName(), npc);
    }

    public synchronized void removeNpc(Npc npc) {
        npcs.remove(npc.getData().getName(), npc);
    }

    public synchronized Npc getNpc(String name) {
        return npcs.get(name);
    }

    public synchronized Collection<Npc> getAllNpcs() {
        return List.copyOf(npcs.values());
    }
}
