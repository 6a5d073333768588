// Stand-in of the game server: a console host that loads the plug-in jar on the stand-in server API.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import net.kyori.adventure.text.Component;

/**
 * Loads a plug-in (jar or classes folder) into a stand-in server whose folder is the working
 * directory, enables it, ticks the scheduler 20 times a second on the main thread and runs the
 * console lines of standard input on that thread. Prints the log and the messages, titles, action
 * bars and boss bars players receive.
 */
public final class Host {

    private static final Pattern COLOUR = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private final Server server;
    private final Consumer<String> out;
    private JavaPlugin plugin;

    public Host(File folder, Consumer<String> out) {
        this.out = out;
        this.server = new Server(folder);
        Bukkit.setServer(server);
        server.setLogSink(line -> out.accept(strip(line)));
        // Tab header/footer are only recorded: the scoreboard resends them every second.
        server.setOutputSink((player, text) -> {
            if (!text.startsWith("[tab] ")) {
                out.accept("[" + player.getName() + "] " + strip(text));
            }
        });
    }

    public static void main(String[] args) throws Exception {
        List<String> with = new ArrayList<>();
        String pluginPath = null;
        for (int i = 0; i < args.length; i++) {
            if ("--with".equals(args[i]) && i + 1 < args.length) {
                with.addAll(Arrays.asList(args[++i].split(",")));
            } else {
                pluginPath = args[i];
            }
        }
        if (pluginPath == null) {
            System.err.println("usage: Host [--with PlaceholderAPI,TAB,FancyNpcs] <plugin jar>");
            System.exit(2);
        }
        Host host = new Host(new File(".").getAbsoluteFile(), System.out::println);
        host.start(new URLClassLoader(new URL[] {new File(pluginPath).toURI().toURL()}, Host.class.getClassLoader()), with);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // end of input: the server keeps running until "stop"
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (!host.run(line)) {
                    System.exit(0);
                }
                continue;
            }
            host.tick(1);
            nextTick += 50_000_000L;
        }
    }

    /** Enables the named stand-in plug-ins first (softdepend order), then loads and enables the plug-in. */
    public void start(ClassLoader pluginLoader, List<String> with) throws Exception {
        for (String name : with) {
            if (!name.isBlank()) {
                server.getPluginManager().enablePlugin(StandinPlugin.create(server, name.trim()));
            }
        }
        plugin = server.loadPlugin(pluginLoader);
        server.getPluginManager().enablePlugin(plugin);
        // Startup ends when the work the plug-ins started asynchronously has come back (at most 30 s).
        long end = System.currentTimeMillis() + 30_000;
        while (server.getScheduler().hasAsyncWork() && System.currentTimeMillis() < end) {
            tick(1);
            Thread.sleep(50);
        }
        tick(2);
        server.getLogger().info("Done: type console lines (see README), \"stop\" to end");
    }

    public Server getServer() {
        return server;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Runs one console line; false after "stop". */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 1 ? line.trim().split("\\s+", 2)[1] : "";
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> server.join(words[1], words.length > 2 && "op".equalsIgnoreCase(words[2]));
                case "quit" -> server.disconnect(player(words[1]), null);
                case "as" -> command(player(words[1]), rest.split("\\s+", 2)[1]);
                case "chat" -> chat(player(words[1]), rest.split("\\s+", 2)[1]);
                case "damage" -> damage(player(words[1]), player(words[2]), Double.parseDouble(words[3]));
                case "kill" -> kill(player(words[1]), words.length > 2 ? player(words[2]) : null);
                case "respawn" -> respawn(player(words[1]));
                case "tp" -> teleport(player(words[1]), new Location(world(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                case "give" -> player(words[1]).getInventory().addItem(new ItemStack(material(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "inv" -> printView(player(words[1]));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
                case "close" -> player(words[1]).closeInventory();
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "papi" -> out.accept(strip(PlaceholderAPI.setPlaceholders(player(words[1]), rest.split("\\s+", 2)[1])));
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            out.accept("? " + ex.getMessage() + " (" + line.trim() + ")");
        }
        return true;
    }

    /** Disables every plug-in, the last enabled first. */
    public void stop() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            server.getPluginManager().disablePlugin(plugins[i]);
        }
        server.getLogger().info("Server stopped");
    }

    public Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private static World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    /** The player types a command: the preprocess event first, then the command unless cancelled. */
    public void command(Player player, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            server.getLogger().info(player.getName() + " issued server command: " + event.getMessage());
            server.dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new LinkedHashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            String text = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            server.getLogger().info(text);
            event.getRecipients().forEach(recipient -> recipient.sendMessage(text));
        }
    }

    /** A player hits a player; health left at 0 is a kill. */
    public void damage(Player attacker, Player victim, double amount) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.accept("(" + attacker.getName() + " -> " + victim.getName() + ": cancelled)");
            return;
        }
        victim.damage(event.getFinalDamage());
        out.accept("(" + victim.getName() + " health " + victim.getHealth() + ")");
        if (victim.getHealth() <= 0) {
            kill(victim, attacker);
        }
    }

    /** The player dies: death event with the inventory as drops; the drops fall, the message goes to everyone. */
    public void kill(Player victim, Player killer) {
        victim.setKiller(killer);
        victim.setHealth(0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : victim.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                drops.add(item);
            }
        }
        String message = killer == null ? victim.getName() + " died" : victim.getName() + " was slain by " + killer.getName();
        PlayerDeathEvent event = new PlayerDeathEvent(victim, drops, 0, Component.text(message));
        server.getPluginManager().callEvent(event);
        victim.getInventory().clear();
        for (ItemStack drop : event.getDrops()) {
            victim.getWorld().dropItemNaturally(victim.getLocation(), drop);
        }
        if (event.getDeathMessage() != null) {
            server.broadcastMessage(event.getDeathMessage());
        }
    }

    public void respawn(Player player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, world("world").getSpawnLocation());
        player.setHealth(20);
        player.setKiller(null);
        player.teleport(event.getRespawnLocation());
        server.getPluginManager().callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    /** Moves the player: teleport event, then the world-change event when the world changed. */
    public void teleport(Player player, Location to) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to, PlayerTeleportEvent.TeleportCause.COMMAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.accept("(teleport of " + player.getName() + " cancelled)");
            return;
        }
        player.teleport(event.getTo());
        if (from.getWorld() != event.getTo().getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
    }

    /** Prints the title and the filled slots of the open view (the player's own inventory when none is open). */
    public void printView(Player player) {
        InventoryView view = player.getOpenInventory();
        Inventory inventory = view == null ? player.getInventory() : view.getTopInventory();
        out.accept("[" + player.getName() + "] inventory: " + strip(view == null ? "Inventory" : view.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                String name = item.getItemMeta() != null && item.getItemMeta().hasDisplayName()
                        ? " \"" + strip(item.getItemMeta().getDisplayName()) + "\"" : "";
                out.accept("  " + slot + ": " + item.getType() + " x" + item.getAmount() + name);
            }
        }
    }

    /** Clicks a raw slot of the open view; an uncancelled click moves the item (shift: into the other inventory). */
    public void click(Player player, int rawSlot, String kind) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        ClickType click = switch (kind.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        Inventory clicked = event.getClickedInventory();
        int slot = event.getSlot();
        ItemStack current = event.getCurrentItem();
        if (click == ClickType.SHIFT_LEFT) {
            if (current != null) {
                clicked.setItem(slot, null);
                (clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory()).addItem(current);
            }
        } else {
            clicked.setItem(slot, player.getItemOnCursor());
            player.setItemOnCursor(current);
        }
    }

    static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }
}
