/*
 * Collects spectator data in memory: sampled movement paths for each player, a chunk heatmap fed
 * by moves and deaths, and a bounded newest-first list of kills. onMove and onDeath feed these
 * collections. The get*Lines methods turn them into colour-coded chat lines, and
 * teleportToKillReplay moves an admin to a recorded kill. setLiveVotePanel runs one repeating task
 * per player that cycles vote status lines in the action bar. reload() reads the limits from
 * config, and shutdown() cancels the panel tasks.
 */
package com.zennotor.alarm.spectator;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;

public class SpectatorToolsManager implements Listener {

    private final MinecraftAlarm plugin;

    private boolean enabled;
    private int sampleIntervalSeconds;
    private int maxPointsPerPlayer;
    private int maxHeatCells;
    private int moveWeight;
    private int deathWeight;
    private int maxKills;
    private boolean forceSpectatorForReplay;
    private int votePanelUpdateSeconds;

    /**
     * Time of each player's last path sample, used to throttle sampling.
     */
    private final Map<UUID, Long> lastSampleAtMillis = new HashMap<>();
    /**
     * Oldest point first, capped at maxPointsPerPlayer.
     */
    private final Map<UUID, Deque<PathPoint>> pathHistory = new HashMap<>();
    private final Map<HeatCell, Integer> heatmap = new HashMap<>();
    /**
     * Newest kill first, capped at maxKills.
     */
    private final Deque<KillRecord> recentKills = new ArrayDeque<>();
    private final Map<UUID, BukkitTask> liveVotePanelTasks = new HashMap<>();

    public SpectatorToolsManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // When a premium manager exists its feature check decides, and the config flag with its
        // default of true is read only when it does not.
        this.enabled = plugin.getPremiumManager() != null
                ? plugin.getPremiumManager().isFeatureActive("spectator-tools.enabled")
                : plugin.getConfig().getBoolean("spectator-tools.enabled", true);
        // Each limit has a lower bound, so a configured max-points-per-player of 10 becomes 50.
        this.sampleIntervalSeconds = Math.max(1, plugin.getConfig().getInt("spectator-tools.path.sample-interval-seconds", 5));
        this.maxPointsPerPlayer = Math.max(50, plugin.getConfig().getInt("spectator-tools.path.max-points-per-player", 200));
        this.maxHeatCells = Math.max(100, plugin.getConfig().getInt("spectator-tools.heatmap.max-cells", 2000));
        this.moveWeight = Math.max(1, plugin.getConfig().getInt("spectator-tools.heatmap.move-weight", 1));
        this.deathWeight = Math.max(1, plugin.getConfig().getInt("spectator-tools.heatmap.death-weight", 5));
        this.maxKills = Math.max(10, plugin.getConfig().getInt("spectator-tools.replay.max-kills", 50));
        this.forceSpectatorForReplay = plugin.getConfig().getBoolean("spectator-tools.replay.force-spectator-mode", true);
        this.votePanelUpdateSeconds = Math.max(1, plugin.getConfig().getInt("spectator-tools.votepanel.update-seconds", 2));
    }

    /**
     * Only the panel tasks are stopped; paths, heat and kills stay in memory.
     */
    public void shutdown() {
        for (BukkitTask task : liveVotePanelTasks.values()) {
            if (task != null) task.cancel();
        }
        liveVotePanelTasks.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // Only moves that change the block x or z count, so vertical movement and turning in place
        // are ignored.
        if (from.getBlockX() == to.getBlockX() && from.getBlockZ() == to.getBlockZ()) return;

        long now = System.currentTimeMillis();
        UUID uuid = event.getPlayer().getUniqueId();
        long intervalMillis = sampleIntervalSeconds * 1000L;
        // The default of 0 means a player's first qualifying move is always sampled.
        long last = lastSampleAtMillis.getOrDefault(uuid, 0L);
        // With a 5 second interval, moves at 0 s, 3 s and 6 s produce samples at 0 s and 6 s only.
        if (now - last < intervalMillis) return;
        lastSampleAtMillis.put(uuid, now);

        Deque<PathPoint> points = pathHistory.computeIfAbsent(uuid, ignored -> new ArrayDeque<>());
        points.addLast(new PathPoint(to.getWorld() == null ? "unknown" : to.getWorld().getName(), to.getBlockX(), to.getBlockY(), to.getBlockZ(), now));
        // The cap applies only when a point is added, so a lower limit set by reload trims a
        // player's path at their next sample.
        while (points.size() > maxPointsPerPlayer) {
            points.removeFirst();
        }

        // Heat is added only for sampled moves, not for every move.
        addHeat(to, moveWeight);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        if (!enabled) return;

        Player victim = event.getEntity();
        addHeat(victim.getLocation(), deathWeight);

        Player killer = victim.getKiller();
        // The location is cloned so the record keeps the death position.
        KillRecord record = new KillRecord(
                victim.getUniqueId(),
                killer == null ? null : killer.getUniqueId(),
                victim.getName(),
                killer == null ? null : killer.getName(),
                victim.getLocation().clone(),
                System.currentTimeMillis()
        );
        // Adding at the front makes index 0 the latest kill, which is what the kill list and
        // teleportToKillReplay number from.
        recentKills.addFirst(record);
        while (recentKills.size() > maxKills) {
            recentKills.removeLast();
        }
    }

    public List<String> getHeatmapLines(int limit, String worldFilter) {
        List<String> lines = new ArrayList<>();
        if (!enabled) {
            lines.add("&cSpectator-Tools sind deaktiviert.");
            return lines;
        }

        // The limit is clamped to 1..50.
        final int max = Math.max(1, Math.min(50, limit));
        // A null or blank filter keeps all worlds, and other filters match world names without
        // regard to case; cells are then ordered by score, highest first.
        List<Map.Entry<HeatCell, Integer>> sorted = heatmap.entrySet().stream()
                .filter(e -> worldFilter == null || worldFilter.isBlank() || e.getKey().world.equalsIgnoreCase(worldFilter))
                .sorted(Map.Entry.<HeatCell, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(max)
                .toList();

        lines.add("&6&lHeatmap (Top " + max + "):");
        if (sorted.isEmpty()) {
            lines.add("&7Keine Daten vorhanden.");
            return lines;
        }

        int idx = 1;
        for (Map.Entry<HeatCell, Integer> entry : sorted) {
            HeatCell cell = entry.getKey();
            int score = entry.getValue();
            // Centre of the chunk in block coordinates
            int x = (cell.chunkX << 4) + 8;
            int z = (cell.chunkZ << 4) + 8;
            lines.add("&8" + idx + ". &f" + cell.world + " &7@ &f" + x + " " + z + " &8| &e" + score);
            idx++;
        }
        return lines;
    }

    public List<String> getTeamPathLines(String teamId, int pointsPerMember) {
        List<String> lines = new ArrayList<>();
        if (!enabled) {
            lines.add("&cSpectator-Tools sind deaktiviert.");
            return lines;
        }

        Team team = plugin.getTeamManager().getTeamById(teamId);
        if (team == null) {
            lines.add("&cTeam nicht gefunden: &f" + teamId);
            return lines;
        }

        // Clamped to 1..20 points per member.
        final int points = Math.max(1, Math.min(20, pointsPerMember));
        lines.add("&6&lTeam-Pathing: &f" + team.getName() + " &8(" + team.getId() + ")");

        for (UUID member : team.getMembers()) {
            String memberName = Bukkit.getOfflinePlayer(member).getName();
            // Falls back to the UUID when the server knows no name.
            if (memberName == null) memberName = member.toString();

            Deque<PathPoint> path = pathHistory.get(member);
            if (path == null || path.isEmpty()) {
                lines.add("&8- &f" + memberName + ": &7keine Daten");
                continue;
            }

            List<PathPoint> list = new ArrayList<>(path);
            // With 12 stored points and points = 5, the tail is indices 7..11, the newest five in
            // oldest-to-newest order.
            int fromIdx = Math.max(0, list.size() - points);
            List<PathPoint> tail = list.subList(fromIdx, list.size());
            StringBuilder route = new StringBuilder();
            for (int i = 0; i < tail.size(); i++) {
                PathPoint p = tail.get(i);
                if (i > 0) route.append(" &8-> &f");
                route.append(p.x).append(",").append(p.z);
            }
            // Only the world of the newest point is shown, even if earlier points in the route
            // were in another world.
            lines.add("&8- &f" + memberName + " &7(" + tail.getLast().world + "): &f" + route);
        }

        return lines;
    }

    public List<String> getRecentKillLines(int limit) {
        List<String> lines = new ArrayList<>();
        if (!enabled) {
            lines.add("&cSpectator-Tools sind deaktiviert.");
            return lines;
        }

        // Clamped to 1..15 entries.
        final int max = Math.max(1, Math.min(15, limit));
        lines.add("&6&lKill-Replay Liste (neu -> alt):");
        if (recentKills.isEmpty()) {
            lines.add("&7Keine Kills gespeichert.");
            return lines;
        }

        List<KillRecord> list = new ArrayList<>(recentKills);
        int count = Math.min(max, list.size());
        for (int i = 0; i < count; i++) {
            KillRecord k = list.get(i);
            String killer = k.killerName == null ? "unknown" : k.killerName;
            // The time is formatted in the JVM's default time zone.
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date(k.timestampMillis));
            // The shown #index is the same index teleportToKillReplay accepts.
            lines.add("&8#" + i + " &f" + k.victimName + " &7von &f" + killer + " &7@ &f" + (k.location.isWorldLoaded() ? k.location.getWorld().getName() : "unknown")
                    + " " + k.location.getBlockX() + " " + k.location.getBlockY() + " " + k.location.getBlockZ()
                    + " &8(" + time + ")");
        }
        return lines;
    }

    public String teleportToKillReplay(Player admin, int indexFromLatest) {
        if (!enabled) return "&cSpectator-Tools sind deaktiviert.";
        if (recentKills.isEmpty()) return "&cKeine Kill-Replay-Daten vorhanden.";

        // A negative index is treated as 0, the latest kill.
        int idx = Math.max(0, indexFromLatest);
        List<KillRecord> list = new ArrayList<>(recentKills);
        if (idx >= list.size()) {
            return "&cUngültiger Index. Maximal: &f" + (list.size() - 1);
        }

        KillRecord record = list.get(idx);
        // The camera is shifted by half a block on x and z and 1.2 blocks up from the recorded
        // death position.
        Location target = record.location.clone().add(0.5, 1.2, 0.5);
        admin.teleport(target);

        if (forceSpectatorForReplay && admin.getGameMode() != GameMode.SPECTATOR) {
            admin.setGameMode(GameMode.SPECTATOR);
        }

        if (record.killerUuid != null) {
            Player killerOnline = Bukkit.getPlayer(record.killerUuid);
            // The admin follows the killer only in spectator mode, whether forced above or already
            // set; otherwise they just stay at the death position.
            if (killerOnline != null && killerOnline.isOnline() && admin.getGameMode() == GameMode.SPECTATOR) {
                admin.setSpectatorTarget(killerOnline);
            }
        }

        return "&aReplay-Kamera gesetzt auf Kill von &f" + record.victimName + "&a.";
    }

    public String setLiveVotePanel(Player player, boolean enabledState) {
        // Switching a running panel off works even after the tools were disabled.
        if (!enabled && enabledState) return "&cSpectator-Tools sind deaktiviert.";
        UUID uuid = player.getUniqueId();

        if (!enabledState) {
            BukkitTask old = liveVotePanelTasks.remove(uuid);
            if (old != null) old.cancel();
            return "&eLive-Vote-Panel deaktiviert.";
        }

        // At most one panel task per player.
        if (liveVotePanelTasks.containsKey(uuid)) {
            return "&eLive-Vote-Panel ist bereits aktiv.";
        }

        // Cycles through the vote status lines, one per update
        final int[] lineIndex = new int[1];
        // At 20 ticks per second, 2 seconds gives 40 ticks, and the period is never below 20
        // ticks.
        long periodTicks = Math.max(20L, votePanelUpdateSeconds * 20L);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The task removes and cancels itself once the player is offline.
            if (!player.isOnline()) {
                BukkitTask active = liveVotePanelTasks.remove(uuid);
                if (active != null) active.cancel();
                return;
            }
            List<String> lines = plugin.getVoteManager().getStatusLines();
            if (lines.isEmpty()) return;

            // floorMod keeps the index valid when the number of lines shrinks between runs: index
            // 5 with 3 lines gives 2.
            int idx = Math.floorMod(lineIndex[0], lines.size());
            String line = lines.get(idx);
            String rendered = MessageUtil.color(line);
            // The coloured line is parsed as legacy ampersand formatting into a component for the
            // action bar.
            player.sendActionBar(LegacyComponentSerializer.legacyAmpersand().deserialize(rendered));
            lineIndex[0] = idx + 1;
        }, 1L, periodTicks);

        // The task is recorded after scheduling; its first run is one tick later.
        liveVotePanelTasks.put(uuid, task);
        return "&aLive-Vote-Panel aktiviert.";
    }

    public boolean isLiveVotePanelActive(Player player) {
        return liveVotePanelTasks.containsKey(player.getUniqueId());
    }

    private void addHeat(Location location, int amount) {
        if (location == null || location.getWorld() == null) return;
        HeatCell cell = new HeatCell(location.getWorld().getName(), location.getChunk().getX(), location.getChunk().getZ());
        // Amounts below 1 still add 1.
        int next = heatmap.getOrDefault(cell, 0) + Math.max(1, amount);
        heatmap.put(cell, next);

        // Evict the coldest cells once the limit is exceeded
        while (heatmap.size() > maxHeatCells) {
            // Each pass scans the whole map for the lowest score, and the cell just added can
            // itself be evicted if it is the coldest.
            Map.Entry<HeatCell, Integer> min = heatmap.entrySet().stream().min(Map.Entry.comparingByValue()).orElse(null);
            if (min == null) break;
            heatmap.remove(min.getKey());
        }
    }

    private record PathPoint(String world, int x, int y, int z, long timestampMillis) {
    }

    private record KillRecord(UUID victimUuid, UUID killerUuid, String victimName, String killerName, Location location,
            long timestampMillis) {
    }

    /**
     * As a record it compares by world and chunk coordinates, which is what lets it act as a
     * heatmap key.
     */
    private record HeatCell(String world, int chunkX, int chunkZ) {
    }
}
