/*
 * Builds temporary glass cages in the air for every team with online members, teleports those
 * players inside, runs a per-second title countdown, then removes the cages and runs a completion
 * callback. beginCountdown plans the cages and places them, recording each replaced block's
 * original data in replacedBlocks and filling cagedPlayers. A repeating scheduler task then
 * decrements secondsRemaining until finishCountdown, or abortCountdown, releases the players and
 * restores every recorded block. The start-cage listener reads cagedPlayers and replacedBlocks to
 * cancel actions, and spends the one-time fall protection granted on release.
 */
package com.zennotor.alarm.start;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class StartCageManager {

    private final MinecraftAlarm plugin;

    public StartCageManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    private record TeamPlayers(Team team, List<Player> players) {}

    /**
     * Layout of one team's cage. center is the block-centred point one above the floor,
     * playerSlots holds one standing spot per player, and width, depth and height include the
     * glass shell.
     */
    private record TeamCagePlan(Team team, List<Player> players, Location center, List<Location> playerSlots,
                                int width, int depth, int height) {}

    /**
     * Identifies a block by world UID and integer coordinates, so positions compare by value as
     * map keys.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {}

    /**
     * Original block data for each position a cage overwrote; every key counts as a protected
     * block for the listener.
     */
    private final Map<BlockKey, BlockData> replacedBlocks = new HashMap<>();
    /**
     * Players currently locked in a cage; the listener blocks their actions.
     */
    private final Set<UUID> cagedPlayers = new HashSet<>();
    /**
     * Released players who have not yet taken fall damage; an entry leaves on that player's first
     * fall damage or on shutdown.
     */
    private final Set<UUID> fallDamageProtectedPlayers = new HashSet<>();
    private BukkitTask countdownTask;
    private boolean countdownActive;
    /**
     * Counts down from the configured seconds to zero; meaningful only while countdownActive is
     * true.
     */
    private int secondsRemaining;
    private Runnable countdownCompletion;

    /**
     * Acts only when the feature was switched off during a running countdown; other setting
     * changes leave the current cages standing.
     */
    public void reload() {
        if (countdownActive && !isFeatureEnabled()) {
            abortCountdown();
        }
    }

    /**
     * Returns false whenever the plugin has no premium manager.
     */
    public boolean isFeatureEnabled() {
        return plugin.getPremiumManager() != null
                && plugin.getPremiumManager().isFeatureActive("alarm.start-cages.enabled");
    }

    public boolean isCountdownActive() {
        return countdownActive;
    }

    public boolean isCountdownParticipant(UUID playerId) {
        return cagedPlayers.contains(playerId);
    }

    public boolean isProtectedBlock(Block block) {
        if (block == null || block.getWorld() == null) {
            return false;
        }
        return replacedBlocks.containsKey(new BlockKey(block.getWorld().getUID(),
                block.getX(), block.getY(), block.getZ()));
    }

    /**
     * True at most once per release, because remove both tests and clears the flag.
     */
    public boolean consumeFallDamageProtection(UUID playerId) {
        return fallDamageProtectedPlayers.remove(playerId);
    }

    /**
     * Returns false and changes nothing when completion is null, a countdown already runs, the
     * alarm manager reports itself active, or no cage could be planned. No plan results, for
     * instance, when no team has an online member or no world resolves.
     */
    public boolean beginCountdown(Runnable completion) {
        if (completion == null || countdownActive || plugin.getAlarmManager().isActive()) {
            return false;
        }

        List<TeamCagePlan> plans = buildCagePlans();
        if (plans.isEmpty()) {
            return false;
        }

        // Restores leftover cage blocks first, so replacedBlocks records real originals rather
        // than old glass.
        cleanupBlocks();
        cagedPlayers.clear();
        countdownCompletion = completion;

        for (TeamCagePlan plan : plans) {
            placeCage(plan);
            teleportPlayersIntoCage(plan);
        }

        countdownActive = true;
        // Clamped to at least 1 second. With 5, the title shows 5 now, then 4, 3, 2 and 1 on the
        // following ticks, and the fifth tick reaches 0 and finishes.
        secondsRemaining = Math.max(1, plugin.getConfig().getInt("alarm.start-cages.countdown-seconds", 5));
        NotificationUtil.broadcast(plugin, "announcements",
                plugin.getConfig().getString("alarm.start-cages.start-message",
                        "&eAlarm startet gleich. Alle Teams sind bis zum Countdown in Glas-Kapseln."));
        showCountdownTitle(secondsRemaining);
        startCountdownTask();
        return true;
    }

    /**
     * Ends a countdown without running its completion and without the release title; players still
     * get fall protection and all blocks are restored. Returns at once when no countdown runs and
     * no blocks are recorded.
     */
    public void abortCountdown() {
        if (!countdownActive && replacedBlocks.isEmpty()) {
            return;
        }
        stopCountdownTask();
        releasePlayers(false);
        cleanupBlocks();
        countdownActive = false;
        secondsRemaining = 0;
        countdownCompletion = null;
    }

    /**
     * Unlike abortCountdown alone, this also drops any unspent fall protection.
     */
    public void shutdown() {
        abortCountdown();
        fallDamageProtectedPlayers.clear();
    }

    /**
     * Cancels any earlier timer first, so at most one task ticks. A 20-tick delay and period is
     * one second at the normal tick rate.
     */
    private void startCountdownTask() {
        stopCountdownTask();
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Covers a tick that fires after the countdown was ended elsewhere.
            if (!countdownActive) {
                stopCountdownTask();
                return;
            }

            secondsRemaining--;
            if (secondsRemaining <= 0) {
                finishCountdown();
                return;
            }
            showCountdownTitle(secondsRemaining);
        }, 20L, 20L);
    }

    /**
     * The release title goes out while cagedPlayers still holds the participants. Blocks are
     * restored and countdownActive is cleared before the callback runs. The callback is read and
     * nulled first, so it fires only once.
     */
    private void finishCountdown() {
        stopCountdownTask();
        releasePlayers(true);
        cleanupBlocks();
        countdownActive = false;
        Runnable completion = countdownCompletion;
        countdownCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Each online caged player gets a fall-distance reset and a one-time fall-damage pass, since
     * the floor under them disappears high in the air. Offline players are just dropped from the
     * set.
     */
    private void releasePlayers(boolean showReleaseTitle) {
        if (showReleaseTitle) {
            showReleaseTitle();
        }
        for (UUID playerId : new HashSet<>(cagedPlayers)) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.setFallDistance(0f);
                fallDamageProtectedPlayers.add(playerId);
            }
        }
        cagedPlayers.clear();
    }

    private void stopCountdownTask() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * Spaces teams evenly on a circle around the resolved centre, one cage per team, sized to the
     * team's online count.
     */
    private List<TeamCagePlan> buildCagePlans() {
        List<TeamPlayers> teams = collectOnlineTeams();
        if (teams.isEmpty()) {
            return List.of();
        }

        Location center = resolveCenter();
        World world = center.getWorld();
        if (world == null) {
            return List.of();
        }

        // Both the radius and the air offset are at least 8 blocks, whatever the configuration
        // says.
        double circleRadius = Math.max(8.0, plugin.getConfig().getDouble("alarm.start-cages.circle-radius", 18.0));
        int baseAirOffset = Math.max(8, plugin.getConfig().getInt("alarm.start-cages.height-above-ground", 20));
        List<TeamCagePlan> plans = new ArrayList<>();

        for (int index = 0; index < teams.size(); index++) {
            TeamPlayers team = teams.get(index);
            // The interior grid is at least 3 by 3 cells and always has at least one cell per
            // player. For 5 players, width is ceil(sqrt 5) = 3 and depth is ceil(5/3) = 2, raised
            // to 3, giving a 5 by 5 cage. For 10 players the grid is 4 wide and 3 deep.
            int playerCount = Math.max(1, team.players().size());
            int interiorWidth = Math.max(3, (int) Math.ceil(Math.sqrt(playerCount)));
            int interiorDepth = Math.max(3, (int) Math.ceil((double) playerCount / interiorWidth));
            int cageWidth = interiorWidth + 2;
            int cageDepth = interiorDepth + 2;
            int cageHeight = 4;

            // With 4 teams and radius 18, the cages sit 18 blocks from the centre toward +X, +Z,
            // -X and -Z, in that order.
            double angle = (Math.PI * 2.0 * index) / teams.size();
            int centerX = (int) Math.round(center.getX() + Math.cos(angle) * circleRadius);
            int centerZ = (int) Math.round(center.getZ() + Math.sin(angle) * circleRadius);
            int highest = world.getHighestBlockYAt(centerX, centerZ);
            // The floor sits the offset above the higher of the centre's Y and the tallest block
            // at the cage column. For example, centre Y 64, offset 20 and terrain peaking at 70
            // put the floor at Y 90.
            int floorY = Math.max((int) Math.floor(center.getY()) + baseAirOffset, highest + baseAirOffset);
            Location cageCenter = new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 0f, 0f);
            List<Location> slots = createPlayerSlots(world, centerX, floorY + 1, centerZ,
                    interiorWidth, interiorDepth, team.players().size());

            plans.add(new TeamCagePlan(team.team(), team.players(), cageCenter, slots, cageWidth, cageDepth, cageHeight));
        }

        return plans;
    }

    /**
     * Skips null, eliminated and memberless teams, as well as teams with nobody online. Sorting
     * players and teams by name case-insensitively keeps slot and circle order repeatable for the
     * same roster.
     */
    private List<TeamPlayers> collectOnlineTeams() {
        List<TeamPlayers> out = new ArrayList<>();
        for (Team team : plugin.getTeamManager().getTeams().values()) {
            if (team == null || team.isEliminated() || team.getMembers().isEmpty()) {
                continue;
            }
            List<Player> onlinePlayers = new ArrayList<>();
            for (UUID memberId : team.getMembers()) {
                Player player = Bukkit.getPlayer(memberId);
                if (player != null && player.isOnline()) {
                    onlinePlayers.add(player);
                }
            }
            if (onlinePlayers.isEmpty()) {
                continue;
            }
            onlinePlayers.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
            out.add(new TeamPlayers(team, onlinePlayers));
        }
        out.sort(Comparator.comparing(team -> team.team().getName(), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Prefers the spawn manager's spawn, then the configured world's spawn, then the first loaded
     * world. With no world at all, it returns a location with a null world, and planning then
     * yields nothing.
     */
    private Location resolveCenter() {
        if (plugin.getSpawnManager() != null && plugin.getSpawnManager().hasSpawn()) {
            return plugin.getSpawnManager().getSpawn().clone();
        }

        String worldName = plugin.getConfig().getString("alarm.world-name", "world");
        World world = Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }
        return world == null ? new Location(null, 0, 100, 0) : world.getSpawnLocation().clone();
    }

    private List<Location> createPlayerSlots(World world, int centerX, int y, int centerZ,
                                             int interiorWidth, int interiorDepth, int maxPlayers) {
        List<Location> slots = new ArrayList<>();
        // Offsets by half the grid span so cells centre on the cage. Width 3 gives startX =
        // centerX - 1, and the added 0.5 places players mid-column on centerX - 1 to centerX + 1.
        // Filling runs row by row and stops at maxPlayers.
        double startX = centerX - ((interiorWidth - 1) / 2.0);
        double startZ = centerZ - ((interiorDepth - 1) / 2.0);
        for (int depth = 0; depth < interiorDepth; depth++) {
            for (int width = 0; width < interiorWidth; width++) {
                if (slots.size() >= maxPlayers) {
                    return slots;
                }
                slots.add(new Location(world, startX + width + 0.5, y, startZ + depth + 0.5, 0f, 0f));
            }
        }
        return slots;
    }

    /**
     * Replaces only walls, floor and roof. Integer halving makes a width of 5 span centerX - 2 to
     * centerX + 2, and height 4 puts the floor at floorY, air rows at +1 to +3 and the roof at +4.
     */
    private void placeCage(TeamCagePlan plan) {
        BlockData glassData = resolveCageMaterial(plan.team()).createBlockData();

        Location center = plan.center();
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        int centerX = center.getBlockX();
        int floorY = center.getBlockY() - 1;
        int centerZ = center.getBlockZ();
        int halfWidth = plan.width() / 2;
        int halfDepth = plan.depth() / 2;

        for (int x = centerX - halfWidth; x <= centerX + halfWidth; x++) {
            for (int z = centerZ - halfDepth; z <= centerZ + halfDepth; z++) {
                for (int y = floorY; y <= floorY + plan.height(); y++) {
                    boolean wall = x == (centerX - halfWidth) || x == (centerX + halfWidth)
                            || z == (centerZ - halfDepth) || z == (centerZ + halfDepth);
                    boolean floor = y == floorY;
                    boolean roof = y == floorY + plan.height();
                    if (!wall && !floor && !roof) {
                        continue;
                    }
                    Block block = world.getBlockAt(x, y, z);
                    BlockKey key = new BlockKey(world.getUID(), x, y, z);
                    // putIfAbsent keeps the first original where cages overlap, so restoring never
                    // writes back glass; false on setBlockData skips physics updates.
                    replacedBlocks.putIfAbsent(key, block.getBlockData().clone());
                    block.setBlockData(glassData, false);
                }
            }
        }
    }

    /**
     * Every player in a team gets the same yaw, facing the base centre. Each player joins
     * cagedPlayers only after the teleport, so the listener's teleport check does not yet treat
     * them as a participant.
     */
    private void teleportPlayersIntoCage(TeamCagePlan plan) {
        Vector facing = resolveFacing(plan.center());
        float yaw = yawFromVector(facing);
        List<Location> slots = plan.playerSlots();
        for (int index = 0; index < plan.players().size(); index++) {
            Player player = plan.players().get(index);
            Location slot = slots.get(Math.min(index, slots.size() - 1)).clone();
            slot.setYaw(yaw);
            slot.setPitch(0f);
            player.setFallDistance(0f);
            player.teleport(slot);
            cagedPlayers.add(player.getUniqueId());
        }
    }

    /**
     * Points horizontally from the cage toward the base centre. It falls back to +Z when either
     * world is missing or the two points nearly coincide.
     */
    private Vector resolveFacing(Location center) {
        Location baseCenter = resolveCenter();
        if (baseCenter.getWorld() == null || center.getWorld() == null) {
            return new Vector(0, 0, 1);
        }
        Vector direction = baseCenter.toVector().subtract(center.toVector());
        if (direction.lengthSquared() < 0.001) {
            return new Vector(0, 0, 1);
        }
        direction.setY(0);
        return direction.normalize();
    }

    /**
     * Minecraft yaw 0 faces +Z, so atan2(-x, z) maps direction (1, 0, 0) to -90 degrees, which
     * faces +X.
     */
    private float yawFromVector(Vector vector) {
        return (float) Math.toDegrees(Math.atan2(-vector.getX(), vector.getZ()));
    }

    /**
     * Iterates a copy, then clears the map. Entries whose world is no longer loaded are dropped
     * without being restored.
     */
    private void cleanupBlocks() {
        if (replacedBlocks.isEmpty()) {
            return;
        }
        for (Map.Entry<BlockKey, BlockData> entry : new HashMap<>(replacedBlocks).entrySet()) {
            World world = Bukkit.getWorld(entry.getKey().worldId());
            if (world == null) {
                continue;
            }
            Block block = world.getBlockAt(entry.getKey().x(), entry.getKey().y(), entry.getKey().z());
            block.setBlockData(entry.getValue(), false);
        }
        replacedBlocks.clear();
    }

    /**
     * A material-mode of TEAM_COLOR_GLASS, in any letter case and ignoring surrounding spaces,
     * selects per-team stained glass; any other value uses one configured material.
     */
    private Material resolveCageMaterial(Team team) {
        if (isTeamColorGlassMode()) {
            return resolveTeamGlassMaterial(team);
        }
        return resolveGlassMaterial();
    }

    private boolean isTeamColorGlassMode() {
        String configured = plugin.getConfig().getString("alarm.start-cages.material-mode", "GLASS");
        return configured != null && configured.trim().equalsIgnoreCase("TEAM_COLOR_GLASS");
    }

    /**
     * Falls back to plain GLASS for a missing, unknown or non-block material name.
     */
    private Material resolveGlassMaterial() {
        String configured = plugin.getConfig().getString("alarm.start-cages.glass-material", "GLASS");
        Material material = configured == null ? null : Material.matchMaterial(configured.trim().toUpperCase(Locale.ROOT));
        if (material == null || !material.isBlock()) {
            return Material.GLASS;
        }
        return material;
    }

    /**
     * Maps dark and light variants of a team colour to one stained-glass colour. A null team, a
     * null colour or an unlisted name gives white stained glass.
     */
    private Material resolveTeamGlassMaterial(Team team) {
        if (team == null || team.getColorName() == null) {
            return Material.WHITE_STAINED_GLASS;
        }

        return switch (team.getColorName().trim().toUpperCase(Locale.ROOT)) {
            case "RED", "DARK_RED" -> Material.RED_STAINED_GLASS;
            case "GREEN", "DARK_GREEN" -> Material.GREEN_STAINED_GLASS;
            case "BLUE", "DARK_BLUE" -> Material.BLUE_STAINED_GLASS;
            case "AQUA", "DARK_AQUA" -> Material.CYAN_STAINED_GLASS;
            case "DARK_PURPLE", "LIGHT_PURPLE" -> Material.PURPLE_STAINED_GLASS;
            case "YELLOW", "GOLD" -> Material.YELLOW_STAINED_GLASS;
            case "GRAY", "DARK_GRAY" -> Material.GRAY_STAINED_GLASS;
            case "WHITE" -> Material.WHITE_STAINED_GLASS;
            case "BLACK" -> Material.BLACK_STAINED_GLASS;
            default -> Material.WHITE_STAINED_GLASS;
        };
    }

    /**
     * The 100 ms fade-in, 1000 ms stay and 150 ms fade-out let each title nearly fill its
     * one-second tick. %seconds% in the subtitle becomes the number, and the text is passed
     * through MessageUtil.color and then parsed as section-sign legacy formatting.
     */
    private void showCountdownTitle(int seconds) {
        Title.Times times = Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1000), Duration.ofMillis(150));
        String titleText = plugin.getConfig().getString("alarm.start-cages.title", "&cAlarm startet in");
        String subtitleText = plugin.getConfig().getString("alarm.start-cages.subtitle", "&f%seconds%")
                .replace("%seconds%", String.valueOf(seconds));
        Component title = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(titleText));
        Component subtitle = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(subtitleText));
        Title fullTitle = Title.title(title, subtitle, times);

        for (UUID playerId : cagedPlayers) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.showTitle(fullTitle);
            }
        }
    }

    /**
     * Reaches only players still in cagedPlayers, so it has to run before that set is cleared.
     */
    private void showReleaseTitle() {
        Title.Times times = Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(900), Duration.ofMillis(250));
        String titleText = plugin.getConfig().getString("alarm.start-cages.ready-title", "&aLOS!");
        String subtitleText = plugin.getConfig().getString("alarm.start-cages.ready-subtitle", "&7Die Käfige verschwinden");
        Component title = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(titleText));
        Component subtitle = LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(subtitleText));
        Title fullTitle = Title.title(title, subtitle, times);

        for (UUID playerId : cagedPlayers) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.showTitle(fullTitle);
            }
        }
    }
}
