// Stand-in of the FancyNpcs plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package de.oliver.fancynpcs.api;

import java.util.function.Function;

/** The one FancyNpcs instance: its NPC manager and the factory that turns data into an NPC. */
public class FancyNpcsPlugin {

    private static final FancyNpcsPlugin INSTANCE = new FancyNpcsPlugin();

    private final NpcManager npcManager = new NpcManager();

    public static FancyNpcsPlugin get() {
        return INSTANCE;
    }

    public NpcManager getNpcManager() {
        return npcManager;
    }

    public Function<NpcData, Npc> getNpcAdapter() {
        return Npc::new;
    }
}
