// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player. Everything it is shown (chat, titles, action bars, tab header/footer) goes
 * through receive(...), which records it and hands it to the server's output.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender, ProjectileSource {

    private final String name;
    private String displayName;
    private String playerListName;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private float walkSpeed = 0.2f;
    private int foodLevel = 20;
    private boolean sneaking;
    private Scoreboard scoreboard;
    private Entity spectatorTarget;
    private final PlayerInventory inventory;
    private InventoryView openView;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    private final Set<UUID> unlistedPlayers = new HashSet<>();
    private final Map<UUID, Set<PotionEffectType>> drawnEffects = new HashMap<>();
    private final List<String> received = new ArrayList<>();

    public Player(String name, UUID uniqueId, Location location) {
        super(EntityType.PLAYER, uniqueId, location);
        this.name = name;
        this.displayName = name;
        this.playerListName = name;
        this.inventory = new PlayerInventory(this);
    }

    // --- output ---

    /** Everything this player was shown, in order, with § colour codes kept. */
    public List<String> getReceived() {
        return received;
    }

    public void receive(String text) {
        received.add(text);
        Bukkit.getServer().playerOutput(this, text);
    }

    private static String text(Component component) {
        return component == null ? "" : LegacyComponentSerializer.legacySection().serialize(component);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    public void showTitle(Title title) {
        receive("[title] " + text(title.title()) + " | " + text(title.subtitle()));
    }

    public void sendActionBar(Component message) {
        receive("[actionbar] " + text(message));
    }

    /** Legacy § text. */
    public void sendActionBar(String message) {
        receive("[actionbar] " + message);
    }

    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        receive("[tab] " + text(header) + " | " + text(footer));
    }

    // --- identity and state ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    public boolean isOnline() {
        return Bukkit.getServer().getOnlinePlayers().contains(this);
    }

    @Override
    public boolean isValid() {
        return isOnline();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? name : displayName;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setPlayerListName(String playerListName) {
        this.playerListName = playerListName == null ? name : playerListName;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent first, as the server does; a cancelled change keeps the mode. */
    public void setGameMode(GameMode gameMode) {
        if (gameMode == this.gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, gameMode);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            this.gameMode = gameMode;
        }
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    /** Set by whoever drives the player (the console host). */
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** Sound only: printed by the host, nothing is recorded. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().playerOutput(this, "(sound " + sound + ")");
    }

    public Location getEyeLocation() {
        return getLocation().add(0.0D, 1.62D, 0.0D);
    }

    public void setSpectatorTarget(Entity target) {
        this.spectatorTarget = target;
    }

    /** The player's own board, or the server's main scoreboard until one is set. */
    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    // --- permissions ---

    /** The last attachment with an explicit value for the permission decides; otherwise op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean value = null;
        for (PermissionAttachment attachment : attachments) {
            Boolean explicit = attachment.getPermissions().get(permission);
            if (explicit != null) {
                value = explicit;
            }
        }
        return value != null ? value : isOp();
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
    }

    // --- other players (what this client sees) ---

    public void hidePlayer(Plugin plugin, Player player) {
        hiddenPlayers.add(player.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player player) {
        hiddenPlayers.remove(player.getUniqueId());
    }

    public void listPlayer(Player player) {
        unlistedPlayers.remove(player.getUniqueId());
    }

    public void unlistPlayer(Player player) {
        unlistedPlayers.add(player.getUniqueId());
    }

    /** Stand-in: whether this client draws the other player (read by tests). */
    public boolean canSee(Player player) {
        return !hiddenPlayers.contains(player.getUniqueId());
    }

    /** Stand-in: whether this client's tab list shows the other player (read by tests). */
    public boolean isListed(Player player) {
        return !unlistedPlayers.contains(player.getUniqueId());
    }

    /** Only changes what this client draws for the target; no state of the target changes. */
    public void sendPotionEffectChange(LivingEntity entity, PotionEffect effect) {
        drawnEffects.computeIfAbsent(entity.getUniqueId(), id -> new HashSet<>()).add(effect.getType());
    }

    /** Only changes what this client draws for the target; no state of the target changes. */
    public void sendPotionEffectChangeRemove(LivingEntity entity, PotionEffectType type) {
        drawnEffects.getOrDefault(entity.getUniqueId(), new HashSet<>()).remove(type);
    }

    /** Stand-in: the effects this client was told to draw on the target (read by tests). */
    public Set<PotionEffectType> getDrawnEffects(Entity target) {
        return drawnEffects.getOrDefault(target.getUniqueId(), Set.of());
    }

    // --- inventory ---

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open view (top = opened inventory, bottom = this player's inventory), or null. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Closes an already open inventory first, then fires InventoryOpenEvent; a cancelled event
     * leaves nothing open and returns null.
     */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(top, inventory, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    /** Fires InventoryCloseEvent when an inventory is open. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    /** Sends the inventory to the client again; nothing to do here. */
    public void updateInventory() {
    }

    // --- connection ---

    public void kickPlayer(String reason) {
        Bukkit.getServer().disconnect(this, reason);
    }
}
