// Stand-in of the game server: a console host that loads the plug-in jar on the stand-in server API.
package standin;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.actions.ActionTrigger;
import de.oliver.fancynpcs.api.events.NpcInteractEvent;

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
import java.util.Map;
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Loads a plug-in (jar or classes folder) into a stand-in server whose folder is the working
 * directory, enables it, ticks the scheduler 20 times a second on the main thread and runs the
 * console lines of standard input on that thread. Prints the log, the messages, titles, action
 * bars, boss bars and sounds players receive, and particles. A player gesture fires the events the
 * server fires for it and, unless a listener cancelled them, applies the plain outcome.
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
        server.setSightSink(out);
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
                        Double.parseDouble(words[4]), Double.parseDouble(words[5])), words.length > 6 ? words[6] : "");
                case "give" -> give(player(words[1]), material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1,
                        words.length > 4 ? words[4] : "");
                case "break" -> breakBlock(player(words[1]), block(player(words[1]).getWorld(), words, 2));
                case "place" -> place(player(words[1]), block(player(words[1]).getWorld(), words, 2));
                case "use" -> use(player(words[1]), words.length > 4 ? block(player(words[1]).getWorld(), words, 2) : null,
                        words.length == 3 ? words[2] : null);
                case "hit" -> hit(player(words[1]), entity(words[2]));
                case "eat" -> eat(player(words[1]));
                case "sneak" -> player(words[1]).setSneaking("on".equalsIgnoreCase(words[2]));
                case "slot" -> slot(player(words[1]), Integer.parseInt(words[2]));
                case "swap" -> swap(player(words[1]));
                case "portal" -> portal(player(words[1]), world(words[2]));
                case "move" -> move(player(words[1]), block(player(words[1]).getWorld(), words, 2).getLocation());
                case "hunger" -> hunger(player(words[1]), Integer.parseInt(words[2]));
                case "fall" -> fall(player(words[1]), Double.parseDouble(words[2]));
                case "craft" -> craft(player(words[1]), material(words[2]));
                case "smith" -> smith(player(words[1]), material(words[2]));
                case "shoot" -> shoot(player(words[1]));
                case "mend" -> mend(player(words[1]));
                case "drop" -> drop(player(words[1]));
                case "spawn" -> spawn(EntityType.valueOf(words[1].toUpperCase(Locale.ROOT)), block(world(words[2]), words, 3));
                case "complete" -> complete(player(words[1]), rest.split("\\s+", 2)[1]);
                case "show" -> show(player(words[1]));
                case "block" -> out.accept("(" + block(world(words[1]), words, 2).getType() + ")");
                case "entities" -> entities(words.length > 1 ? List.of(world(words[1])) : server.getWorlds());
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

    /** The block at the three coordinates words[from..from+2] (decimals are floored). */
    private static Block block(World world, String[] words, int from) {
        return world.getBlockAt((int) Math.floor(Double.parseDouble(words[from])), (int) Math.floor(Double.parseDouble(words[from + 1])),
                (int) Math.floor(Double.parseDouble(words[from + 2])));
    }

    /** A world entity or a FancyNpcs NPC by the id "entities" prints. */
    private Object entity(String id) {
        int entityId = Integer.parseInt(id);
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getEntityId() == entityId) {
                    return entity;
                }
            }
        }
        for (Npc npc : FancyNpcsPlugin.get().getNpcManager().getAllNpcs()) {
            if (npc.getEntityId() == entityId) {
                return npc;
            }
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private static ItemStack hand(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            throw new IllegalArgumentException(player.getName() + " has nothing in hand");
        }
        return hand;
    }

    /** One item of the main hand is used up. */
    private static void useOne(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand);
    }

    /** Fires the event; when a listener cancelled it, prints "(<what> of <player> cancelled)" and returns false. */
    private <T extends Event & Cancellable> boolean fire(T event, String what, Player player) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.accept("(" + what + " of " + player.getName() + " cancelled)");
        }
        return !event.isCancelled();
    }

    /** Gives an item, with enchantments written as NAME:level,... */
    public void give(Player player, Material material, int amount, String enchantments) {
        ItemStack item = new ItemStack(material, amount);
        if (!enchantments.isEmpty()) {
            ItemMeta meta = item.getItemMeta();
            for (String entry : enchantments.split(",")) {
                String[] parts = entry.split(":");
                Enchantment enchantment = Enchantment.getByName(parts[0]);
                if (enchantment == null) {
                    throw new IllegalArgumentException("no enchantment " + parts[0]);
                }
                meta.addEnchant(enchantment, parts.length > 1 ? Integer.parseInt(parts[1]) : 1, true);
            }
            item.setItemMeta(meta);
        }
        player.getInventory().addItem(item);
    }

    public void breakBlock(Player player, Block block) {
        if (fire(new BlockBreakEvent(block, player), "break", player)) {
            // The block just turns to air and nothing drops, whereas the server drops the block's
            // items when the event leaves drops on.
            block.setType(Material.AIR);
        }
    }

    /** The main-hand material is set first, as the server does, and taken back when the placement was cancelled. */
    public void place(Player player, Block block) {
        ItemStack hand = hand(player);
        if (!hand.getType().isBlock()) {
            throw new IllegalArgumentException(hand.getType() + " is no block");
        }
        Material before = block.getType();
        block.setType(hand.getType());
        if (fire(new BlockPlaceEvent(block, hand.clone(), player), "place", player)) {
            useOne(player);
        } else {
            block.setType(before);
        }
    }

    /**
     * A right-click with the main hand on a block (its inventory opens; an end crystal on obsidian
     * or bedrock, or a firework rocket, is put on top), an entity or NPC, or the air.
     */
    public void use(Player player, Block block, String entityId) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand.getType().isAir() ? null : hand;
        if (entityId != null) {
            Object target = entity(entityId);
            if (target instanceof Npc npc) {
                fire(new NpcInteractEvent(npc, player, ActionTrigger.RIGHT_CLICK), "use", player);
            } else if (fire(new PlayerInteractAtEntityEvent(player, (Entity) target, EquipmentSlot.HAND), "use", player)) {
                fire(new PlayerInteractEntityEvent(player, (Entity) target, EquipmentSlot.HAND), "use", player);
            }
        } else if (block == null) {
            fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND), "use", player);
        } else if (fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block, BlockFace.UP, EquipmentSlot.HAND), "use", player)) {
            Location top = block.getLocation().add(0.5, 1, 0.5);
            if (block.getState() instanceof Container container) {
                player.openInventory(container.getInventory());
            } else if (hand.getType() == Material.END_CRYSTAL && (block.getType() == Material.OBSIDIAN || block.getType() == Material.BEDROCK)) {
                Entity crystal = EntityType.END_CRYSTAL.create(top);
                if (fire(new EntityPlaceEvent(crystal, player), "crystal placement", player)) {
                    block.getWorld().addEntity(crystal);
                    useOne(player);
                }
            } else if (hand.getType() == Material.FIREWORK_ROCKET) {
                block.getWorld().addEntity(new Firework(top));
                useOne(player);
            }
        }
    }

    /** A left-click on an entity that is not a player (1 damage, a bare hand) or on an NPC. */
    public void hit(Player player, Object target) {
        if (target instanceof Npc npc) {
            fire(new NpcInteractEvent(npc, player, ActionTrigger.LEFT_CLICK), "hit", player);
            return;
        }
        Entity entity = (Entity) target;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
        if (fire(event, "hit", player) && entity instanceof LivingEntity living) {
            living.damage(event.getFinalDamage());
            out.accept("(" + entity.getType() + " health " + living.getHealth() + ")");
            if (living.getHealth() <= 0) {
                entity.remove();
            }
        }
    }

    public void eat(Player player) {
        if (fire(new PlayerItemConsumeEvent(player, hand(player).clone()), "eat", player)) {
            // Only one item is taken from the hand and food level and saturation stay as they
            // were, while the server also feeds the player.
            useOne(player);
        }
    }

    public void slot(Player player, int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("slot " + slot + " is not 0-8");
        }
        if (fire(new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot), "slot", player)) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    /** Main and off hand change places. */
    public void swap(Player player) {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player, player.getInventory().getItemInOffHand(),
                player.getInventory().getItemInMainHand());
        if (fire(event, "swap", player)) {
            player.getInventory().setItemInMainHand(event.getMainHandItem());
            player.getInventory().setItemInOffHand(event.getOffHandItem());
        }
    }

    /** Through a portal to the world's spawn: an end portal into or out of the end, else a nether portal. */
    public void portal(Player player, World world) {
        Location from = player.getLocation();
        boolean end = world.getEnvironment() == World.Environment.THE_END || from.getWorld().getEnvironment() == World.Environment.THE_END;
        // The destination is always the target world's spawn, whereas for nether travel the server
        // looks for or builds a linked portal near the matching coordinates.
        PlayerPortalEvent event = new PlayerPortalEvent(player, from, world.getSpawnLocation(),
                end ? PlayerTeleportEvent.TeleportCause.END_PORTAL : PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
        if (fire(event, "portal", player)) {
            moveTo(player, from, event.getTo());
        }
    }

    /** Walks to a block position of the same world. */
    public void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.add(0.5, 0, 0.5));
        if (fire(event, "move", player)) {
            player.teleport(event.getTo());
        }
    }

    public void hunger(Player player, int level) {
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, level);
        if (fire(event, "hunger", player)) {
            player.setFoodLevel(event.getFoodLevel());
        }
    }

    public void fall(Player player, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, amount);
        if (fire(event, "fall", player)) {
            hurt(player, event.getFinalDamage(), null);
        }
    }

    /** Takes the result out of a crafting table. */
    public void craft(Player player, Material result) {
        CraftingInventory grid = new CraftingInventory(null, 10, "Crafting");
        grid.setItem(0, new ItemStack(result));
        if (fire(new CraftItemEvent(new InventoryView(grid, player.getInventory(), player), 0, ClickType.LEFT), "craft", player)) {
            // Only the result is handed over and no ingredients are taken from a grid, unlike a
            // real crafting table, which uses them up.
            player.getInventory().addItem(new ItemStack(result));
        }
    }

    /** Puts an upgrade into a smithing table and prints the result it then shows. */
    public void smith(Player player, Material result) {
        PrepareSmithingEvent event = new PrepareSmithingEvent(new InventoryView(new Inventory(null, 4, "Upgrade Gear"),
                player.getInventory(), player), new ItemStack(result));
        server.getPluginManager().callEvent(event);
        out.accept("(smithing result: " + (event.getResult() == null ? "none" : event.getResult().getType()) + ")");
    }

    /** Shoots the main-hand bow or crossbow; a crossbow shoots the off hand's firework rocket, else an arrow. */
    public void shoot(Player player) {
        ItemStack bow = hand(player);
        if (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW) {
            throw new IllegalArgumentException(player.getName() + " holds no bow or crossbow");
        }
        Location at = player.getEyeLocation();
        Projectile projectile = bow.getType() == Material.CROSSBOW && player.getInventory().getItemInOffHand().getType() == Material.FIREWORK_ROCKET
                ? new Firework(at) : new Projectile(EntityType.ARROW, at);
        projectile.setShooter(player);
        // The projectile is never added to the world and no arrow or rocket is used up, whereas on
        // the server it flies off and the ammunition is normally consumed.
        if (fire(new EntityShootBowEvent(player, bow, projectile), "shoot", player)) {
            out.accept("(" + player.getName() + " shot " + projectile.getType() + ")");
        }
    }

    public void mend(Player player) {
        ItemStack item = hand(player);
        // Nothing is repaired here, whereas on the server the event carries an experience orb and
        // a repair amount, and the item's durability rises unless the event is cancelled.
        if (fire(new PlayerItemMendEvent(player, item), "mend", player)) {
            out.accept("(" + item.getType() + " of " + player.getName() + " mended)");
        }
    }

    /** One item of the main hand falls at the player's feet. */
    public void drop(Player player) {
        ItemStack one = hand(player).clone();
        one.setAmount(1);
        Item item = new Item(player.getLocation(), one);
        if (fire(new PlayerDropItemEvent(player, item), "drop", player)) {
            useOne(player);
            player.getWorld().addEntity(item);
        }
    }

    public void spawn(EntityType type, Block block) {
        Entity entity = block.getWorld().spawnEntity(block.getLocation().add(0.5, 0, 0.5), type);
        out.accept("(spawned " + type + " " + entity.getEntityId() + ")");
    }

    /** Prints the completions the command's tab completer gives for the last word. */
    public void complete(Player player, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        if (command == null) {
            throw new IllegalArgumentException("no command " + parts[0]);
        }
        out.accept("(completions: " + String.join(", ", command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) + ")");
    }

    /** What the player's client shows: place and state, names, the tab list, glowing players, sidebar and tab header/footer. */
    public void show(Player player) {
        String name = "[" + player.getName() + "] ";
        out.accept(name + position(player.getLocation()) + ", " + player.getGameMode()
                + ", health " + player.getHealth() + ", food " + player.getFoodLevel() + ", walk speed " + player.getWalkSpeed());
        out.accept(name + "effects: " + player.getActivePotionEffects().stream()
                .map(effect -> effect.getType() + " " + effect.getAmplifier() + " " + effect.getDuration() + "t").toList());
        out.accept(name + "display name: " + strip(player.getDisplayName()) + ", list name: " + strip(player.getPlayerListName()));
        List<String> listed = new ArrayList<>();
        List<String> glowing = new ArrayList<>();
        for (Player other : server.getOnlinePlayers()) {
            if (player.isListed(other)) {
                listed.add(strip(other.getPlayerListName()));
            }
            if (other != player && player.canSee(other) && (player.getDrawnEffects(other).contains(PotionEffectType.GLOWING)
                    || other.getActivePotionEffects().stream().anyMatch(effect -> effect.getType() == PotionEffectType.GLOWING))) {
                glowing.add(other.getName());
            }
        }
        out.accept(name + "tab list: " + listed + ", sees glowing: " + glowing);
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            out.accept(name + "sidebar: " + strip(sidebar.getDisplayName()));
            sidebar.getScores().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(line -> out.accept(name + "  " + strip(line.getKey())));
        }
        player.getReceived().stream().filter(text -> text.startsWith("[tab] ")).reduce((first, last) -> last)
                .ifPresent(tab -> out.accept(name + strip(tab)));
    }

    /** Each entity of the worlds and each FancyNpcs NPC: id, type, name and position. */
    public void entities(List<World> worlds) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                String name = entity.customName() == null ? "" : " \"" + strip(LegacyComponentSerializer.legacySection().serialize(entity.customName())) + "\"";
                out.accept("  " + entity.getEntityId() + " " + entity.getType() + name + " at " + position(entity.getLocation()));
            }
        }
        for (Npc npc : FancyNpcsPlugin.get().getNpcManager().getAllNpcs()) {
            if (worlds.contains(npc.getData().getLocation().getWorld())) {
                out.accept("  " + npc.getEntityId() + " NPC \"" + strip(npc.getData().getDisplayName()) + "\" at " + position(npc.getData().getLocation()));
            }
        }
    }

    private static String position(Location at) {
        return at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ();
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
        // The chat event fires here on the main thread that runs console lines, whereas the server
        // fires player chat off the main thread.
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
        hurt(victim, event.getFinalDamage(), attacker);
    }

    /** Takes the damage and prints the health left; at 0 it is a kill. */
    private void hurt(Player victim, double damage, Player killer) {
        victim.damage(damage);
        out.accept("(" + victim.getName() + " health " + victim.getHealth() + ")");
        if (victim.getHealth() <= 0) {
            kill(victim, killer);
        }
    }

    /**
     * The player dies: death event with the inventory as drops; the drops fall, the message goes to
     * everyone. A totem in a hand fires EntityResurrectEvent first; not cancelled, it is used up
     * and the player lives.
     */
    public void kill(Player victim, Player killer) {
        PlayerInventory inventory = victim.getInventory();
        boolean mainHand = inventory.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        if ((mainHand || inventory.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING)
                && fire(new EntityResurrectEvent(victim), "totem", victim)) {
            if (mainHand) {
                inventory.setItemInMainHand(null);
            } else {
                inventory.setItemInOffHand(null);
            }
            // Only health is set back, whereas the server also clears the player's effects and
            // gives regeneration, absorption and fire resistance.
            victim.setHealth(1);
            out.accept("(" + victim.getName() + " used a totem, health 1.0)");
            return;
        }
        victim.setKiller(killer);
        victim.setHealth(0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : victim.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                drops.add(item);
            }
        }
        String message = killer == null ? victim.getName() + " died" : victim.getName() + " was slain by " + killer.getName();
        // Dropped experience is fixed at 0, whereas the server drops experience based on the
        // player's level.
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
        // Respawn is always at the spawn of the world named world, whereas the server first uses a
        // set bed or respawn anchor.
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, world("world").getSpawnLocation());
        // Health is set to 20 whatever the player's maximum health is, whereas the server restores
        // the maximum.
        player.setHealth(20);
        player.setKiller(null);
        player.teleport(event.getRespawnLocation());
        server.getPluginManager().callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    /**
     * Moves the player: teleport event (cause "pearl" or "chorus", else a command), then the
     * world-change event when the world changed.
     */
    public void teleport(Player player, Location to, String cause) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to, switch (cause.toLowerCase(Locale.ROOT)) {
            case "pearl" -> PlayerTeleportEvent.TeleportCause.ENDER_PEARL;
            case "chorus" -> PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT;
            default -> PlayerTeleportEvent.TeleportCause.COMMAND;
        });
        if (fire(event, "teleport", player)) {
            moveTo(player, from, event.getTo());
        }
    }

    private void moveTo(Player player, Location from, Location to) {
        player.teleport(to);
        if (from.getWorld() != to.getWorld()) {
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
            // Right and left clicks act alike here and swap whole stacks between cursor and slot,
            // whereas a right click on the server picks up half a stack or puts down one item.
            clicked.setItem(slot, player.getItemOnCursor());
            player.setItemOnCursor(current);
        }
    }

    static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }
}
