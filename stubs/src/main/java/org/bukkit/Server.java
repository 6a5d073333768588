// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The server: players, worlds, plug-ins, commands, scheduler and log. The members below the
 * "stand-in control" line are what the console host and the tests use to drive it.
 */
public class Server {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BanList nameBans = new BanList();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<UUID, Player> knownPlayers = new LinkedHashMap<>();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private Consumer<String> logSink = line -> { };
    private BiConsumer<Player, String> outputSink = (player, text) -> { };
    private Consumer<String> sightSink = line -> { };

    public Server(File folder) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + LocalTime.now().format(TIME) + " " + record.getLevel() + "]: "
                        + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                log.add(line.toString());
                logSink.accept(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (World.Environment environment : World.Environment.values()) {
            String name = switch (environment) {
                case NORMAL -> "world";
                case NETHER -> "world_nether";
                case THE_END -> "world_the_end";
            };
            worlds.put(name, new World(name, environment));
        }
    }

    public String getName() {
        return "Stand-in";
    }

    public String getMotd() {
        return "A Minecraft Server";
    }

    public String getIp() {
        return "";
    }

    public int getPort() {
        return 25565;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BanList getBanList(BanList.Type type) {
        return nameBans;
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers);
    }

    public Player getPlayer(UUID id) {
        Player player = knownPlayers.get(id);
        return player != null && onlinePlayers.contains(player) ? player : null;
    }

    /** An online player by exact name, else the only one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        List<Player> matches = onlinePlayers.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower)).toList();
        return matches.size() == 1 ? matches.get(0) : null;
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = knownPlayers.get(id);
        return known != null ? known : new Player(null, id, getWorld("world").getSpawnLocation());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player known : knownPlayers.values()) {
            if (name.equalsIgnoreCase(known.getName())) {
                return known;
            }
        }
        return new Player(name, offlineUuid(name), getWorld("world").getSpawnLocation());
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return knownPlayers.values().toArray(new OfflinePlayer[0]);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID id) {
        return worlds.values().stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Entity getEntity(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                // As on the server, an entity in an unloaded chunk is not found.
                if (entity.getUniqueId().equals(id) && entity.getLocation().getChunk().isLoaded()) {
                    return entity;
                }
            }
        }
        return null;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title);
    }

    /** Reads a block data string such as "minecraft:chest". */
    public BlockData createBlockData(String data) {
        Material material = Material.matchMaterial(data.replaceFirst("\\[.*$", ""));
        if (material == null) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        return new BlockData(material);
    }

    public int broadcastMessage(String message) {
        console.sendMessage(message);
        onlinePlayers.forEach(player -> player.sendMessage(message));
        return onlinePlayers.size();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without slash); false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("§fUnknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }

    // ---------------------------------------------------------------- stand-in control

    /** The server folder's plugins/; plug-ins keep their data in plugins/<name>. */
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    /** A logger that writes "[name] message" into the server log. */
    public Logger createLogger(String name) {
        Logger pluginLogger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                logger.log(record);
            }
        };
        pluginLogger.setLevel(Level.ALL);
        return pluginLogger;
    }

    /** Every log line so far (with stack traces). */
    public List<String> getLog() {
        return log;
    }

    public void setLogSink(Consumer<String> sink) {
        this.logSink = sink;
    }

    public void setOutputSink(BiConsumer<Player, String> sink) {
        this.outputSink = sink;
    }

    public void setSightSink(Consumer<String> sink) {
        this.sightSink = sink;
    }

    /** Called for what clients see of a world (particles). */
    public void sight(String text) {
        sightSink.accept(text);
    }

    /** Called by Player.receive for every text a player gets. */
    public void playerOutput(Player player, String text) {
        outputSink.accept(player, text);
    }

    /** One server tick, on the main thread: runs the due tasks. */
    public void tick() {
        scheduler.tick();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, registers its commands. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        String yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        PluginDescriptionFile description = PluginDescriptionFile.parse(yaml);
        JavaPlugin plugin = JavaPlugin.create(description, loader);
        addPlugin(plugin, description);
        return plugin;
    }

    /** Adds a created plug-in with the commands of its description. */
    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        description.getCommands().forEach((name, settings) -> {
            Object permission = settings.get("permission");
            Object usage = settings.get("usage");
            PluginCommand command = new PluginCommand(name, permission == null ? null : permission.toString(),
                    usage == null ? null : usage.toString(), plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : PluginDescriptionFile.aliases(settings)) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        });
        pluginManager.addPlugin(plugin);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player logs in and joins: login event (refused for a banned name), then the join event;
     * the join message goes to everyone. Returns null when the login was refused.
     */
    public Player join(String name, boolean op) {
        UUID id = offlineUuid(name);
        Player player = knownPlayers.get(id);
        if (player == null) {
            player = new Player(name, id, getWorld("world").getSpawnLocation());
        }
        if (getPlayer(id) != null) {
            return player;
        }
        player.setOp(op);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        if (nameBans.isBanned(name)) {
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED, Component.text("You are banned from this server: " + nameBans.getReason(name)));
        } else if (onlinePlayers.size() >= getMaxPlayers()) {
            login.disallow(PlayerLoginEvent.Result.KICK_FULL, Component.text("The server is full!"));
        }
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            logger.info(name + " lost connection: " + LegacyComponentSerializer.legacySection().serialize(login.kickMessage()));
            return null;
        }
        knownPlayers.put(id, player);
        onlinePlayers.add(player);
        logger.info(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", net.kyori.adventure.text.format.NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        announce(event.joinMessage());
        return player;
    }

    /** A player leaves (quit or kick): quit event, removed from the online players, quit message to everyone. */
    public void disconnect(Player player, String reason) {
        if (!onlinePlayers.contains(player)) {
            return;
        }
        if (reason != null) {
            logger.info(player.getName() + " lost connection: " + reason);
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", net.kyori.adventure.text.format.NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        player.closeInventory();
        onlinePlayers.remove(player);
        announce(event.quitMessage());
    }

    private void announce(Component message) {
        if (message != null) {
            broadcastMessage(LegacyComponentSerializer.legacySection().serialize(message));
        }
    }
}
