/*
 * Spawns loot chests at random surface spots in a configured world, tracks each live chest until
 * it despawns or is emptied, and keeps a bounded history of past drops that can be spawned again.
 * reload reads every setting from the plugin config and loot.yml, then restarts the repeating
 * timer that calls spawnRandomAirdrop. Every spawn path ends in spawnAirdrop, which finds a spot
 * through findDropLocation, buildCandidate and findNearestLand, fills the chest, schedules the
 * despawn and hologram tasks and records a history template. The activeAirdrops map is the shared
 * state read by the inventory handlers, teleporting and removeAirdrop, which is the one teardown
 * path for a drop.
 */
package com.zennotor.alarm.airdrop;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * The two inventory handlers only fire once this instance is registered with the server's plugin
 * manager as a listener.
 */
public class AirdropManager implements Listener {

    private final MinecraftAlarm plugin;
    private final Random random = new Random();
    /**
     * Keyed by toKey of the chest block ("world:x:y:z"), so lookups from the open and close
     * events, the despawn task and the hologram task all land on the same entry.
     */
    private final Map<String, ActiveAirdrop> activeAirdrops = new HashMap<>();
    /**
     * Newest entry first, trimmed to historyLimit in addRecentAirdrop; entries stay here after the
     * live drop is gone so they can be respawned.
     */
    private final Deque<RecentAirdropTemplate> recentAirdrops = new ArrayDeque<>();

    /**
     * Replaced on every reload; parseLootEntries reads it again on each random spawn, so edits to
     * loot.yml take effect after a reload.
     */
    private YamlConfiguration lootConfig;

    /**
     * At most one timer exists at a time, because startTask cancels the previous one before
     * scheduling a new one.
     */
    private BukkitTask autoTask;

    private int intervalMinutes;
    private int defaultDespawnMinutes;
    private int defaultMinRadius;
    private int defaultMaxRadius;
    private Material defaultBaseBlock;
    private int historyLimit;
    private int maxLocationAttempts;
    private int landSearchRadius;
    private int landSearchAttempts;
    private boolean safeSurface;
    private boolean debugMode;
    private boolean controlledChunkLoading;
    /**
     * Caps how many unloaded chunks a single findDropLocation call may load; 0 turns off the
     * random sampling phase entirely.
     */
    private int maxChunksPerSearch;
    private boolean relaxBiomeOnFail;
    private final Set<Material> unsafeSurfaceMaterials = new HashSet<>();
    /**
     * An empty set means no biome filter is applied during the location search.
     */
    private Set<Biome> defaultAllowedBiomes = new HashSet<>();
    private boolean defaultHologramEnabled;
    private double hologramOffsetY;
    private String hologramFormat;
    /**
     * Refresh period of the hologram countdown in ticks, at least 1.
     */
    private long hologramUpdateTicks;

    /**
     * Calling reload here means the config is read and the auto-spawn timer is started as soon as
     * the manager is constructed.
     */
    public AirdropManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Each call rereads every setting and clamps it: a negative minimum radius becomes 0, and a
     * maximum below the minimum is raised to it (min 150, max 100 gives max 150). Location
     * attempts are at least 10 and land-search attempts at least 5. The timer is rescheduled at
     * the end, so its interval starts over.
     */
    public void reload() {
        this.intervalMinutes = plugin.getConfig().getInt("airdrop.auto-interval-minutes", 45);
        this.defaultDespawnMinutes = plugin.getConfig().getInt("airdrop.despawn-minutes", 20);
        this.defaultMinRadius = Math.max(0, plugin.getConfig().getInt("airdrop.spawn-radius.min", 150));
        this.defaultMaxRadius = Math.max(defaultMinRadius, plugin.getConfig().getInt("airdrop.spawn-radius.max", 900));
        this.maxLocationAttempts = Math.max(10, plugin.getConfig().getInt("airdrop.max-location-attempts", 120));
        this.safeSurface = plugin.getConfig().getBoolean("airdrop.safe-surface", true);
        this.landSearchRadius = Math.max(0, plugin.getConfig().getInt("airdrop.land-search.radius", 40));
        this.landSearchAttempts = Math.max(5, plugin.getConfig().getInt("airdrop.land-search.attempts", 40));
        this.debugMode = plugin.getConfig().getBoolean("airdrop.debug.enabled", false);
        this.controlledChunkLoading = plugin.getConfig().getBoolean("airdrop.controlled-chunk-loading.enabled", true);
        this.maxChunksPerSearch = Math.max(0, plugin.getConfig().getInt("airdrop.controlled-chunk-loading.max-chunks-per-search", 8));
        this.relaxBiomeOnFail = plugin.getConfig().getBoolean("airdrop.search.relax-biomes-on-fail", true);

        this.defaultHologramEnabled = plugin.getConfig().getBoolean("airdrop.hologram.enabled", true);
        this.hologramOffsetY = plugin.getConfig().getDouble("airdrop.hologram.offset-y", 1.7D);
        this.hologramFormat = plugin.getConfig().getString("airdrop.hologram.format", "&eDespawn in: &f%time%s");
        this.hologramUpdateTicks = Math.max(1L, plugin.getConfig().getLong("airdrop.hologram.update-ticks", 20L));

        this.historyLimit = Math.max(1, plugin.getConfig().getInt("airdrop.history.limit", 10));
        File lootFile = new File(plugin.getDataFolder(), "loot.yml");
        // loadConfiguration returns an empty configuration for a missing or unreadable file, so
        // parseLootEntries then finds no entries and random spawns abort.
        this.lootConfig = YamlConfiguration.loadConfiguration(lootFile);

        // Cleared first so names removed from the config do not survive a reload; names that match
        // no material are dropped without a message.
        unsafeSurfaceMaterials.clear();
        for (String matName : plugin.getConfig().getStringList("airdrop.unsafe-surface-materials")) {
            Material mat = Material.matchMaterial(matName);
            if (mat != null) {
                unsafeSurfaceMaterials.add(mat);
            }
        }
        // This fallback set applies both when the list is absent and when none of its names
        // matched a material.
        if (unsafeSurfaceMaterials.isEmpty()) {
            unsafeSurfaceMaterials.add(Material.WATER);
            unsafeSurfaceMaterials.add(Material.LAVA);
            unsafeSurfaceMaterials.add(Material.KELP);
            unsafeSurfaceMaterials.add(Material.KELP_PLANT);
            unsafeSurfaceMaterials.add(Material.SEAGRASS);
            unsafeSurfaceMaterials.add(Material.TALL_SEAGRASS);
        }

        this.defaultAllowedBiomes = parseBiomeSet(plugin.getConfig().getStringList("airdrop.allowed-biomes"));

        // A blank name, "AIR", an unknown name or a material that is not a block all leave the
        // base block null, which disables it in placeBaseBlock.
        String baseBlockName = plugin.getConfig().getString("airdrop.base-block", "");
        this.defaultBaseBlock = null;
        if (baseBlockName != null && !baseBlockName.isBlank() && !baseBlockName.equalsIgnoreCase("AIR")) {
            Material mat = Material.matchMaterial(baseBlockName);
            if (mat != null && mat.isBlock()) {
                this.defaultBaseBlock = mat;
            }
        }

        startTask();
    }

    /**
     * The period is minutes times 1200 ticks, so 45 minutes gives 54,000 ticks, and the first run
     * waits one full interval. When airdrops are disabled the old timer is still cancelled and
     * none is created; the timer discards spawnRandomAirdrop's boolean result.
     */
    public void startTask() {
        if (autoTask != null) {
            autoTask.cancel();
            autoTask = null;
        }

        if (!plugin.getConfig().getBoolean("airdrop.enabled", true)) {
            return;
        }

        autoTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::spawnRandomAirdrop,
                intervalMinutes * 20L * 60L,
                intervalMinutes * 20L * 60L
        );
    }

    /**
     * Iterates over a copy of the keys because removeAirdrop removes entries from the map while
     * the loop runs.
     */
    public void shutdown() {
        if (autoTask != null) {
            autoTask.cancel();
            autoTask = null;
        }
        new ArrayList<>(activeAirdrops.keySet()).forEach(this::removeAirdrop);
    }

    /**
     * Builds a fresh settings object from the cached defaults on each call; channels and dimension
     * are reparsed from the config, and an unknown dimension name falls back to OVERWORLD.
     */
    public AirdropSettings createDefaultSettings() {
        AirdropSettings settings = new AirdropSettings();
        settings.setLocationChannel(getConfiguredChannel("airdrop.location-channel", NotificationUtil.Channel.CHAT));
        settings.setFinderChannel(getConfiguredChannel("airdrop.finder-channel", NotificationUtil.Channel.CHAT));
        settings.setMinRadius(defaultMinRadius);
        settings.setMaxRadius(defaultMaxRadius);
        settings.setDespawnMinutes(defaultDespawnMinutes);
        settings.setHologramEnabled(defaultHologramEnabled);
        settings.setBaseBlock(defaultBaseBlock);
        settings.setDimension(parseDimension(plugin.getConfig().getString("airdrop.default-dimension", "OVERWORLD")));
        return settings;
    }

    /**
     * Returns a snapshot of the live drops ordered by soonest despawn first.
     */
    public List<SpawnedAirdropInfo> listActiveAirdrops() {
        List<SpawnedAirdropInfo> out = new ArrayList<>();
        for (Map.Entry<String, ActiveAirdrop> entry : activeAirdrops.entrySet()) {
            ActiveAirdrop active = entry.getValue();
            out.add(new SpawnedAirdropInfo(
                    entry.getKey(),
                    active.location,
                    active.label,
                    active.spawnedAtMillis,
                    active.despawnAtMillis
            ));
        }
        out.sort(Comparator.comparingLong(SpawnedAirdropInfo::despawnAtMillis));
        return out;
    }

    /**
     * Keeps the history order, newest first, because addRecentAirdrop inserts at the head.
     */
    public List<RecentAirdropInfo> listRecentAirdrops() {
        List<RecentAirdropInfo> out = new ArrayList<>();
        for (RecentAirdropTemplate template : recentAirdrops) {
            out.add(new RecentAirdropInfo(
                    template.id,
                    template.label,
                    template.location.clone(),
                    template.spawnedAtMillis,
                    template.items.size()
            ));
        }
        return out;
    }

    /**
     * Does nothing while the alarm manager reports inactive. If every loot entry fails its chance
     * roll the item list is empty and the method returns false without touching the stored
     * timestamp.
     */
    public boolean spawnRandomAirdrop() {
        if (!plugin.getAlarmManager().isActive()) {
            return false;
        }

        List<ItemStack> items = new ArrayList<>();
        // Each loot entry is rolled on its own, so a single spawn can hold anywhere from none to
        // all of the configured entries.
        for (LootRoll roll : rollLootData(parseLootEntries(), random)) {
            items.add(new ItemStack(roll.material(), roll.amount()));
        }
        if (items.isEmpty()) {
            return false;
        }

        boolean spawned = spawnAirdrop(items, createDefaultSettings(), "Airdrop");
        if (spawned) {
            plugin.getDataManager().setLastAirdropTimestamp(System.currentTimeMillis());
        }
        return spawned;
    }

    /**
     * The work is deferred to the next server tick on the main thread, not run on another thread;
     * exactly one of the two callbacks runs afterwards.
     */
    public void spawnAirdropAsync(List<ItemStack> items, AirdropSettings settings, Runnable onSuccess, Runnable onFail) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean spawned = spawnAirdrop(items, settings, "Airdrop");
            if (spawned) {
                onSuccess.run();
            } else {
                onFail.run();
            }
        });
    }

    /**
     * An unknown id runs onFail at once. Items and settings are copied so the new drop never
     * shares objects with the stored template, and a successful respawn adds a new entry at the
     * front of the history.
     */
    public void respawnRecentAirdrop(String recentId, Runnable onSuccess, Runnable onFail) {
        RecentAirdropTemplate template = findRecentTemplate(recentId);
        if (template == null) {
            onFail.run();
            return;
        }
        spawnAirdropAsync(cloneItems(template.items), copySettings(template.settings), onSuccess, onFail);
    }

    /**
     * Targets the middle of the chest's top face: half a block into X and Z and one block up.
     */
    public boolean teleportToAirdrop(Player player, String airdropId) {
        ActiveAirdrop active = activeAirdrops.get(airdropId);
        if (active == null) {
            return false;
        }
        return player.teleport(active.location.clone().add(0.5D, 1.0D, 0.5D));
    }

    /**
     * Returns false for an unknown key, so a second call (for example the despawn task firing
     * after the chest was already emptied) changes nothing. The chest and base block are cleared
     * only if they still have the expected type, so blocks a player has since replaced are left
     * alone.
     */
    public boolean removeAirdrop(String airdropId) {
        ActiveAirdrop active = activeAirdrops.remove(airdropId);
        if (active == null) {
            return false;
        }

        if (active.despawnTask != null) {
            active.despawnTask.cancel();
        }
        if (active.hologramTask != null) {
            active.hologramTask.cancel();
        }
        if (active.hologramId != null) {
            // Loads the entities of the drop's chunk first. A stand in an unloaded chunk is not
            // found otherwise and stays behind with its last countdown.
            active.location.getChunk().getEntities();
            removeHologram(active.hologramId);
        }

        World world = active.location.getWorld();
        if (world != null) {
            Block block = world.getBlockAt(active.location);
            if (block.getType() == Material.CHEST) {
                block.setType(Material.AIR);
            }
            if (active.baseBlockPlaced && active.baseBlockMaterial != null) {
                Block below = world.getBlockAt(active.location.clone().add(0.0D, -1.0D, 0.0D));
                if (below.getType() == active.baseBlockMaterial) {
                    below.setType(Material.AIR);
                }
            }
        }
        return true;
    }

    /**
     * Records only the first player to open the chest; every later open returns early because
     * firstFinder is already set.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAirdropOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof Chest chest)) {
            return;
        }

        // chest.getLocation gives block coordinates, matching the key stored when the drop
        // spawned.
        String key = toKey(chest.getLocation());
        ActiveAirdrop active = activeAirdrops.get(key);
        if (active == null || active.firstFinder != null) {
            return;
        }

        active.firstFinder = player.getUniqueId();

        if (active.settings.getFinderChannel() == NotificationUtil.Channel.NONE) {
            return;
        }

        // The message supports the %player% and %kit% placeholders, filled through format.
        String finderMessage = plugin.getConfig().getString(
                "airdrop.finder-announcement",
                "&e%player% &ahat den Airdrop zuerst gefunden!"
        );
        finderMessage = format(finderMessage, Map.of(
                "player", player.getName(),
                "kit", active.label
        ));
        NotificationUtil.broadcast(plugin, active.settings.getFinderChannel(), finderMessage);
    }

    /**
     * Removes the drop once a player closes its chest with nothing left inside.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAirdropClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Chest chest)) {
            return;
        }

        String key = toKey(chest.getLocation());
        if (!activeAirdrops.containsKey(key)) {
            return;
        }

        Inventory inv = chest.getInventory();
        // Remove the airdrop on the next tick once the chest has been emptied.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!activeAirdrops.containsKey(key)) {
                return;
            }
            // Any stack that is not air keeps the drop alive; a chest holding only empty slots is
            // removed.
            for (ItemStack stack : inv.getContents()) {
                if (stack != null && stack.getType() != Material.AIR) {
                    return;
                }
            }
            removeAirdrop(key);
        });
    }

    /**
     * Supports two loot.yml shapes: a section of named entries, which wins when present, or a list
     * of maps. In section form a missing material defaults to STONE; in list form a missing
     * material turns into the text "null", which matches no material, so the entry is skipped. min
     * defaults to 1, max to min and chance to 1.0.
     */
    List<LootEntry> parseLootEntries() {
        List<LootEntry> parsed = new ArrayList<>();

        ConfigurationSection section = lootConfig.getConfigurationSection("airdrop-loot");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                Material material = Material.matchMaterial(entry.getString("material", "STONE"));
                if (material == null) {
                    continue;
                }

                int min = entry.getInt("min", 1);
                int max = entry.getInt("max", min);
                double chance = entry.getDouble("chance", 1.0D);

                parsed.add(new LootEntry(material, min, max, chance));
            }
            return parsed;
        }

        List<?> lootEntries = lootConfig.getList("airdrop-loot");
        if (lootEntries == null) {
            return parsed;
        }

        for (Object raw : lootEntries) {
            if (!(raw instanceof Map<?, ?> map)) {
                continue;
            }
            Material material = Material.matchMaterial(String.valueOf(map.get("material")));
            if (material == null) {
                continue;
            }

            int min = parseInt(map.get("min"), 1);
            int max = parseInt(map.get("max"), min);
            double chance = parseDouble(map.get("chance"), 1.0D);

            parsed.add(new LootEntry(material, min, max, chance));
        }
        return parsed;
    }

    /**
     * Each entry is kept unless a draw in [0,1) exceeds its chance, so a chance of 1.0 always
     * keeps it and 0.25 keeps it about a quarter of the time. min is raised to at least 1 and max
     * to at least min: min 2, max 5 gives 2 plus nextInt(4), so 2 to 5 items; min 3, max 1 always
     * gives 3.
     */
    public static List<LootRoll> rollLootData(List<LootEntry> entries, Random random) {
        List<LootRoll> rolled = new ArrayList<>();
        for (LootEntry entry : entries) {
            if (entry.material() == null) {
                continue;
            }
            if (random.nextDouble() > entry.chance()) {
                continue;
            }
            int min = Math.max(1, entry.min());
            int max = Math.max(min, entry.max());
            int amount = min + random.nextInt(max - min + 1);
            rolled.add(new LootRoll(entry.material(), amount));
        }
        return rolled;
    }

    /**
     * Returns false without placing anything when the items are empty, the world is not loaded or
     * no location is found; a chest is placed only after a location exists.
     */
    private boolean spawnAirdrop(List<ItemStack> items, AirdropSettings settings, String label) {
        if (items == null || items.isEmpty()) {
            debug("Spawn aborted: items empty.");
            return false;
        }

        World world = getWorldForDimension(settings.getDimension());
        if (world == null) {
            debug("Spawn aborted: world not found for " + settings.getDimension());
            return false;
        }

        // The first search applies the biome filter; a second unfiltered search runs only when
        // relaxing is enabled and a filter is actually configured.
        Location dropLoc = findDropLocation(world, settings.getMinRadius(), settings.getMaxRadius(), false);
        if (dropLoc == null && relaxBiomeOnFail && !defaultAllowedBiomes.isEmpty()) {
            debug("Retrying location search without biome filter.");
            dropLoc = findDropLocation(world, settings.getMinRadius(), settings.getMaxRadius(), true);
        }
        if (dropLoc == null) {
            debug("Spawn aborted: no location found.");
            return false;
        }

        World dropWorld = dropLoc.getWorld();
        if (dropWorld == null) {
            return false;
        }

        // If the block does not turn out to be a chest, it is set back to air so no empty block is
        // left behind.
        Block block = dropWorld.getBlockAt(dropLoc);
        block.setType(Material.CHEST);

        BlockState state = block.getState();
        if (!(state instanceof Chest chest)) {
            block.setType(Material.AIR);
            return false;
        }

        Inventory chestInv = chest.getInventory();
        // Items fill slots from 0 in order; null and air entries are skipped, and anything beyond
        // the chest's size is not placed.
        int slot = 0;
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            if (slot >= chestInv.getSize()) {
                break;
            }
            chestInv.setItem(slot++, item.clone());
        }

        // The base block goes directly under the chest and replaces whatever block was there.
        Material usedBaseBlock = placeBaseBlock(dropLoc, settings);

        dropWorld.spawnParticle(Particle.TOTEM_OF_UNDYING, dropLoc.clone().add(0.5D, 1.0D, 0.5D), 80, 0.4D, 1.2D, 0.4D, 0.02D);

        // Uses location-announcement, then the older announce-message key, then the built-in text;
        // %x%, %y%, %z% and %kit% are filled.
        String locationMessage = plugin.getConfig().getString(
                "airdrop.location-announcement",
                plugin.getConfig().getString("airdrop.announce-message", "&6Airdrop bei &eX:%x% Y:%y% Z:%z%&6!")
        );
        locationMessage = format(locationMessage, Map.of(
                "x", String.valueOf(dropLoc.getBlockX()),
                "y", String.valueOf(dropLoc.getBlockY()),
                "z", String.valueOf(dropLoc.getBlockZ()),
                "kit", label
        ));
        NotificationUtil.broadcast(plugin, settings.getLocationChannel(), locationMessage);

        long now = System.currentTimeMillis();
        // At least one minute. With 20 minutes, despawnAt is now plus 1,200,000 ms and the removal
        // task waits 24,000 ticks. despawnAt only drives the displayed countdown and the listing;
        // the removal itself is the tick-based task.
        int despawnMinutes = Math.max(1, settings.getDespawnMinutes());
        long despawnAt = now + despawnMinutes * 60_000L;
        String key = toKey(dropLoc);

        // Stores a copy of the settings so later changes by the caller do not reach the live drop.
        ActiveAirdrop active = new ActiveAirdrop(dropLoc, copySettings(settings), label, now, despawnAt);
        active.baseBlockPlaced = usedBaseBlock != null;
        active.baseBlockMaterial = usedBaseBlock;
        activeAirdrops.put(key, active);

        active.despawnTask = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> removeAirdrop(key),
                despawnMinutes * 20L * 60L
        );

        if (settings.isHologramEnabled()) {
            startDespawnHologram(key, active);
        }

        // The history keeps clones of the requested items, not of what ended up in the chest.
        addRecentAirdrop(label, items, settings, dropLoc, now);
        plugin.getDataManager().setLastAirdropTimestamp(now);
        return true;
    }

    /**
     * The overworld name falls back from airdrop.worlds.overworld to airdrop.world-name, then
     * alarm.world-name, then "world". Bukkit.getWorld returns null for a world that is not loaded,
     * which aborts the spawn.
     */
    private World getWorldForDimension(AirdropSettings.Dimension dimension) {
        String worldName = switch (dimension) {
            case OVERWORLD -> plugin.getConfig().getString(
                    "airdrop.worlds.overworld",
                    plugin.getConfig().getString("airdrop.world-name", plugin.getConfig().getString("alarm.world-name", "world"))
            );
            case NETHER -> plugin.getConfig().getString("airdrop.worlds.nether", "world_nether");
            case END -> plugin.getConfig().getString("airdrop.worlds.end", "world_the_end");
        };
        return Bukkit.getWorld(worldName);
    }

    /**
     * Radii are measured in X/Z from the world border's center. Candidates come from the centers
     * of loaded chunks first, then from random points that may load chunks, and last from player
     * positions; the first phase that yields any candidate ends the search, and the chosen spot
     * must still pass the land check and lie inside the border.
     */
    private Location findDropLocation(World world, int minRadius, int maxRadius, boolean ignoreBiomeFilter) {
        WorldBorder border = world.getWorldBorder();
        Location center = border.getCenter();

        if (maxRadius < minRadius) {
            maxRadius = minRadius;
        }

        Set<Biome> allowedBiomes = new HashSet<>();
        if (!ignoreBiomeFilter) {
            allowedBiomes.addAll(defaultAllowedBiomes);
        }

        int loadedChunkBudget = maxChunksPerSearch;
        int loadedChunks = 0;
        List<Location> candidates = new ArrayList<>();

        for (Chunk chunk : world.getLoadedChunks()) {
            // Shifting by 4 turns chunk coordinates into block coordinates and +8 takes the
            // chunk's middle: chunk X 3 gives block X 56.
            int x = (chunk.getX() << 4) + 8;
            int z = (chunk.getZ() << 4) + 8;
            if (!isWithinRadius(center, minRadius, maxRadius, x, z)) {
                continue;
            }
            Location candidate = buildCandidate(world, border, allowedBiomes, x, z);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }

        // No usable loaded chunk: sample random positions, loading at most the configured number of chunks.
        if (candidates.isEmpty() && controlledChunkLoading && loadedChunkBudget > 0) {
            for (int attempt = 0; attempt < maxLocationAttempts && loadedChunks < loadedChunkBudget; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2D;
                // The radius is uniform across the ring width, so the points are denser near the
                // inner edge relative to area. With min 150 and max 900, radius is 150 plus a draw
                // times 751.
                double radius = minRadius + random.nextDouble() * Math.max(1, (maxRadius - minRadius + 1));
                int x = (int) Math.round(center.getX() + Math.cos(angle) * radius);
                int z = (int) Math.round(center.getZ() + Math.sin(angle) * radius);
                // The arithmetic shift floors for negative values as well, so block X -1 falls in
                // chunk -1, not 0.
                int chunkX = x >> 4;
                int chunkZ = z >> 4;

                // load(true) may generate the chunk. Only chunks this loop had to load count
                // against the budget; points in chunks that are already loaded do not use it.
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    world.getChunkAt(chunkX, chunkZ).load(true);
                    loadedChunks++;
                }

                Location candidate = buildCandidate(world, border, allowedBiomes, x, z);
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
        }

        if (candidates.isEmpty()) {
            // Only players standing inside the radius ring count, and their exact block column is
            // used as the candidate.
            for (Player player : world.getPlayers()) {
                Location loc = player.getLocation();
                if (!isWithinRadius(center, minRadius, maxRadius, loc.getBlockX(), loc.getBlockZ())) {
                    continue;
                }
                Location candidate = buildCandidate(world, border, allowedBiomes, loc.getBlockX(), loc.getBlockZ());
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
        }

        if (candidates.isEmpty()) {
            plugin.getLogger().warning("[Airdrop] Keine Spawn-Kandidaten in Welt '" + world.getName() + "' gefunden.");
            return null;
        }

        // Shuffling makes the pick random; otherwise the fixed order of the loaded chunks would
        // decide which candidate wins.
        Collections.shuffle(candidates, random);
        for (Location candidate : candidates) {
            // With safeSurface off the candidate is used exactly as buildCandidate produced it.
            Location safe = safeSurface ? findNearestLand(candidate, allowedBiomes) : candidate;
            if (safe != null && isInsideBorder(border, safe)) {
                return safe;
            }
        }
        return null;
    }

    /**
     * Scans down from the highest block, skipping air, liquid and unsafe materials, and places the
     * candidate one above the first remaining block. If the column has none, it uses the top plus
     * one. A candidate outside the border, or whose block below lies in a biome outside a
     * non-empty allowed set, yields null.
     */
    private Location buildCandidate(World world, WorldBorder border, Set<Biome> allowedBiomes, int x, int z) {
        int startY = world.getHighestBlockYAt(x, z);
        if (startY < world.getMinHeight()) {
            startY = world.getMinHeight();
        }

        Block surfaceBlock = null;
        int safeY = startY;
        // In an ocean column the scan passes through the water and seagrass down to the seabed, so
        // the candidate can lie under liquid; findNearestLand checks the real surface again when
        // safeSurface is on.
        for (int checkY = startY; checkY >= world.getMinHeight(); checkY--) {
            Block block = world.getBlockAt(x, checkY, z);
            if (block.isEmpty()) {
                continue;
            }
            if (isUnsafeSurface(block)) {
                continue;
            }
            if (block.isLiquid()) {
                continue;
            }
            surfaceBlock = block;
            safeY = checkY + 1;
            break;
        }

        if (surfaceBlock == null) {
            safeY = startY + 1;
        }

        Location candidate = new Location(world, x, safeY, z);
        if (!isInsideBorder(border, candidate)) {
            return null;
        }

        if (!allowedBiomes.isEmpty()) {
            Biome biome = world.getBiome(x, Math.max(world.getMinHeight(), safeY - 1), z);
            if (!allowedBiomes.contains(biome)) {
                return null;
            }
        }

        return candidate;
    }

    /**
     * Only X and Z count, and both ends of the ring are inclusive.
     */
    private boolean isWithinRadius(Location center, int minRadius, int maxRadius, int x, int z) {
        double dx = x - center.getX();
        double dz = z - center.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        return distance >= minRadius && distance <= maxRadius;
    }

    /**
     * The first attempt tests the base column itself; later ones pick random columns within plus
     * or minus landSearchRadius. A radius of 40 gives offsets of nextInt(81) minus 40, so -40 to
     * 40; a radius of 0 retests the same column each time. Columns in unloaded chunks are skipped,
     * so this search never loads chunks.
     */
    private Location findNearestLand(Location base, Set<Biome> allowedBiomes) {
        World world = base.getWorld();
        if (world == null) {
            return null;
        }

        int baseX = base.getBlockX();
        int baseZ = base.getBlockZ();
        for (int attempt = 0; attempt < landSearchAttempts; attempt++) {
            int tx = attempt == 0 ? baseX : baseX + random.nextInt(landSearchRadius * 2 + 1) - landSearchRadius;
            int tz = attempt == 0 ? baseZ : baseZ + random.nextInt(landSearchRadius * 2 + 1) - landSearchRadius;

            if (!world.isChunkLoaded(tx >> 4, tz >> 4)) {
                continue;
            }

            int surfaceY = world.getHighestBlockYAt(tx, tz);
            Block surface = world.getBlockAt(tx, surfaceY, tz);
            Block above = world.getBlockAt(tx, surfaceY + 1, tz);

            if (!allowedBiomes.isEmpty()) {
                Biome biome = world.getBiome(tx, Math.max(world.getMinHeight(), surfaceY), tz);
                if (!allowedBiomes.contains(biome)) {
                    continue;
                }
            }

            // The spot is accepted when the top block is neither liquid nor unsafe and the block
            // above it is not liquid; the returned Y is one above that top block, which can differ
            // from the candidate's Y.
            if (!isUnsafeSurface(surface) && !above.isLiquid()) {
                return new Location(world, tx, surfaceY + 1, tz);
            }
        }

        return null;
    }

    private boolean isUnsafeSurface(Block surface) {
        return surface.isLiquid() || unsafeSurfaceMaterials.contains(surface.getType());
    }

    /**
     * The border is a square whose size is its full side length, so half of it is the allowed
     * distance from the center on each axis, edges included.
     */
    private boolean isInsideBorder(WorldBorder border, Location location) {
        Location center = border.getCenter();
        double half = border.getSize() / 2D;
        return Math.abs(location.getX() - center.getX()) <= half
                && Math.abs(location.getZ() - center.getZ()) <= half;
    }

    /**
     * Names are upper-cased and matched to the enum constant names; blank entries and unknown
     * names are skipped without a message.
     */
    private Set<Biome> parseBiomeSet(List<String> rawBiomes) {
        Set<Biome> out = new HashSet<>();
        for (String raw : rawBiomes) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                out.add(Biome.valueOf(raw.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * Returns the material actually placed, or null, so removeAirdrop knows whether there is a
     * base block to clear.
     */
    private Material placeBaseBlock(Location chestLocation, AirdropSettings settings) {
        Material base = settings.getBaseBlock();
        if (base == null || !base.isBlock()) {
            return null;
        }

        World world = chestLocation.getWorld();
        if (world == null) {
            return null;
        }

        Location baseLoc = chestLocation.clone().add(0.0D, -1.0D, 0.0D);
        // The world's lowest layer is never replaced: with a minimum height of -64, a chest at Y
        // -63 gets no base block.
        if (baseLoc.getBlockY() <= world.getMinHeight()) {
            return null;
        }

        world.getBlockAt(baseLoc).setType(base);
        return base;
    }

    /**
     * Spawns an invisible, gravity-free marker armor stand above the chest and updates its name on
     * a timer that first runs at once. The task skips a tick silently when the drop or the stand
     * is gone; it stops only when removeAirdrop cancels it.
     */
    private void startDespawnHologram(String key, ActiveAirdrop active) {
        World world = active.location.getWorld();
        if (world == null) {
            return;
        }

        Location holoLoc = active.location.clone().add(0.5D, hologramOffsetY, 0.5D);
        ArmorStand stand = (ArmorStand) world.spawnEntity(holoLoc, EntityType.ARMOR_STAND);
        stand.setInvisible(true);
        stand.setMarker(true);
        stand.setGravity(false);
        stand.setInvulnerable(true);
        stand.setCustomNameVisible(true);
        active.hologramId = stand.getUniqueId();

        active.hologramTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ActiveAirdrop current = activeAirdrops.get(key);
            if (current == null) {
                return;
            }
            ArmorStand currentStand = getHologram(current.hologramId);
            if (currentStand == null || !currentStand.isValid()) {
                return;
            }
            // Integer division floors the remaining time: 1,199.6 seconds shows as 1199, and a
            // time already past shows 0.
            long remaining = Math.max(0L, (current.despawnAtMillis - System.currentTimeMillis()) / 1000L);
            currentStand.setCustomName(MessageUtil.color(hologramFormat.replace("%time%", String.valueOf(remaining))));
        }, 0L, hologramUpdateTicks);
    }

    /**
     * Returns null for a null id, for an entity that cannot be found, and for an entity that is
     * not an armor stand.
     */
    private ArmorStand getHologram(UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = Bukkit.getEntity(id);
        return entity instanceof ArmorStand stand ? stand : null;
    }

    private void removeHologram(UUID id) {
        ArmorStand stand = getHologram(id);
        if (stand != null && stand.isValid()) {
            stand.remove();
        }
    }

    /**
     * Inserts at the head and trims the oldest from the tail; with a limit of 10, the 11th spawn
     * drops the oldest entry. Each entry gets its own random id, separate from the live drop's
     * key.
     */
    private void addRecentAirdrop(String label, List<ItemStack> items, AirdropSettings settings, Location location, long spawnedAtMillis) {
        recentAirdrops.addFirst(
                new RecentAirdropTemplate(
                        UUID.randomUUID().toString(),
                        label,
                        cloneItems(items),
                        copySettings(settings),
                        location.clone(),
                        spawnedAtMillis
                )
        );
        while (recentAirdrops.size() > historyLimit) {
            recentAirdrops.removeLast();
        }
    }

    /**
     * A linear search over at most historyLimit entries; a null id never matches, so the caller
     * runs onFail.
     */
    private RecentAirdropTemplate findRecentTemplate(String recentId) {
        for (RecentAirdropTemplate template : recentAirdrops) {
            if (template.id.equals(recentId)) {
                return template;
            }
        }
        return null;
    }

    /**
     * Skips null and air stacks, so the copy can be shorter than the input; RecentAirdropInfo's
     * itemCount counts these kept stacks.
     */
    private List<ItemStack> cloneItems(List<ItemStack> items) {
        List<ItemStack> cloned = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            cloned.add(item.clone());
        }
        return cloned;
    }

    /**
     * Copies each setting one field at a time; a field added to AirdropSettings needs a line here,
     * or copies and respawns get whatever a new AirdropSettings holds for it.
     */
    private AirdropSettings copySettings(AirdropSettings source) {
        AirdropSettings copy = new AirdropSettings();
        copy.setLocationChannel(source.getLocationChannel());
        copy.setFinderChannel(source.getFinderChannel());
        copy.setMinRadius(source.getMinRadius());
        copy.setMaxRadius(source.getMaxRadius());
        copy.setBaseBlock(source.getBaseBlock());
        copy.setDespawnMinutes(source.getDespawnMinutes());
        copy.setHologramEnabled(source.isHologramEnabled());
        copy.setDimension(source.getDimension());
        return copy;
    }

    /**
     * Uses block coordinates, so any location within the same block yields the same key: world
     * "world" at 100, 64, -20 gives "world:100:64:-20". A location without a world throws
     * NullPointerException.
     */
    private String toKey(Location location) {
        World world = Objects.requireNonNull(location.getWorld());
        return world.getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * A null template becomes an empty string; placeholders without a replacement stay in the text
     * unchanged.
     */
    private String format(String template, Map<String, String> replacements) {
        String out = template == null ? "" : template;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /**
     * The name is matched case-insensitively; a name that matches no channel returns the fallback.
     */
    private NotificationUtil.Channel getConfiguredChannel(String path, NotificationUtil.Channel fallback) {
        String raw = plugin.getConfig().getString(path, fallback.name());
        try {
            return NotificationUtil.Channel.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * A name that matches no dimension falls back to OVERWORLD.
     */
    private AirdropSettings.Dimension parseDimension(String raw) {
        try {
            return AirdropSettings.Dimension.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return AirdropSettings.Dimension.OVERWORLD;
        }
    }

    private void debug(String message) {
        if (debugMode) {
            plugin.getLogger().info("[Airdrop][DEBUG] " + message);
        }
    }

    /**
     * Parses the text form of the value, so both 5 and "5" work, while "5.0" or other text gives
     * the fallback.
     */
    private int parseInt(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Works on the text form as well: 0.5 and "0.5" both parse, while non-numeric text gives the
     * fallback.
     */
    private double parseDouble(Object value, double fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * remainingSeconds is computed at call time, floored, and never negative.
     */
    public record SpawnedAirdropInfo(String id, Location location, String label, long spawnedAtMillis, long despawnAtMillis) {
        public long remainingSeconds() {
            return Math.max(0L, (despawnAtMillis - System.currentTimeMillis()) / 1000L);
        }
    }

    /**
     * itemCount is the number of stored stacks, not the total number of items in them.
     */
    public record RecentAirdropInfo(String id, String label, Location location, long spawnedAtMillis, int itemCount) {
    }

    /**
     * Holds copies of what a past spawn was given; respawning reuses the items and settings, but
     * spawnAirdrop searches for a new location, so the stored location is only for listing.
     */
    private static final class RecentAirdropTemplate {
        private final String id;
        private final String label;
        private final List<ItemStack> items;
        private final AirdropSettings settings;
        private final Location location;
        private final long spawnedAtMillis;

        private RecentAirdropTemplate(String id, String label, List<ItemStack> items, AirdropSettings settings,
                                      Location location, long spawnedAtMillis) {
            this.id = id;
            this.label = label;
            this.items = items;
            this.settings = settings;
            this.location = location;
            this.spawnedAtMillis = spawnedAtMillis;
        }
    }

    /**
     * Runtime state of one live drop. The final fields are fixed at spawn; the mutable ones are
     * filled in afterwards by spawnAirdrop, startDespawnHologram and onAirdropOpen.
     */
    private static final class ActiveAirdrop {
        private final Location location;
        private final AirdropSettings settings;
        private final String label;
        private final long spawnedAtMillis;
        private final long despawnAtMillis;

        /**
         * Null until the first player opens the chest; once set it blocks any further finder
         * announcement.
         */
        private UUID firstFinder;
        private BukkitTask despawnTask;
        private UUID hologramId;
        private BukkitTask hologramTask;
        /**
         * Recorded at spawn so removeAirdrop clears only a base block this drop placed itself.
         */
        private boolean baseBlockPlaced;
        private Material baseBlockMaterial;

        private ActiveAirdrop(Location location, AirdropSettings settings, String label, long spawnedAtMillis, long despawnAtMillis) {
            this.location = location;
            this.settings = settings;
            this.label = label;
            this.spawnedAtMillis = spawnedAtMillis;
            this.despawnAtMillis = despawnAtMillis;
        }
    }
}
