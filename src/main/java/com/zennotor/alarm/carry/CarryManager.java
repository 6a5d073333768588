/*
 * Lets players pick up animals, villagers and blocks and carry each as one tagged item, then put
 * it back with its stored state. A pickup checks the rules, the weight and the empty main hand. It
 * then writes the target's type, name, age, villager data, block data, spawner type or container
 * contents into the item's persistent data container, hands the item over, and only then removes
 * the original. Placing reads the same keys back to spawn the entity or rebuild the block. A
 * per-player cooldown map links pickups and placements, and a repeating task slows every player
 * who holds a carry item.
 */
package com.zennotor.alarm.carry;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class CarryManager {

    /**
     * Entity types refused before the Animals and Villager check in isEntityAllowed runs.
     */
    private static final Set<EntityType> BLACKLISTED_ENTITY_TYPES = Set.of(
            EntityType.PLAYER,
            EntityType.WITHER,
            EntityType.ENDER_DRAGON,
            EntityType.WARDEN,
            EntityType.ELDER_GUARDIAN
    );

    /**
     * Blocks that isBlockAllowed always rejects; the spawner is handled separately by the
     * allow-spawner setting.
     */
    private static final Set<Material> BLACKLISTED_BLOCKS = Set.of(
            Material.BEDROCK,
            Material.END_PORTAL_FRAME,
            Material.END_PORTAL,
            Material.NETHER_PORTAL,
            Material.BARRIER,
            Material.LIGHT,
            Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK,
            Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK,
            Material.JIGSAW
    );

    private final MinecraftAlarm plugin;

    /**
     * Keys of the tags written to a carry item's persistent data container; kindKey holds "entity"
     * or "block", and its presence alone marks an item as a carry item.
     */
    private final NamespacedKey kindKey;
    private final NamespacedKey tokenKey;
    private final NamespacedKey weightKey;

    /**
     * Entity keys filled by createEntityCarryItem and read back by restoreEntityData.
     */
    private final NamespacedKey entityTypeKey;
    private final NamespacedKey entityNameKey;
    private final NamespacedKey entityNameVisibleKey;
    private final NamespacedKey entityAgeKey;
    private final NamespacedKey villagerProfessionKey;
    private final NamespacedKey villagerTypeKey;
    private final NamespacedKey villagerLevelKey;

    /**
     * Block keys filled by createBlockCarryItem and read back when the block is placed again.
     */
    private final NamespacedKey blockMaterialKey;
    private final NamespacedKey blockDataKey;
    private final NamespacedKey blockInventoryKey;
    private final NamespacedKey spawnerTypeKey;

    private boolean enabled;
    private boolean allowSpawner;
    private boolean allowVillager;
    private boolean combatBlocked;
    private boolean disallowOffhand;
    private boolean applySlowness;
    private int slownessAmplifier;

    /**
     * maxWeight is compared with the fixed weights from computeEntityWeight and
     * computeBlockWeight, and a pickup fails only when the weight is strictly greater.
     */
    private int maxWeight;
    private int cooldownSeconds;
    private Material entityItemMaterial;

    private String msgDisabled;
    private String msgCooldown;
    private String msgAlreadyCarrying;
    private String msgNeedEmptyMainHand;
    private String msgNotAllowed;
    private String msgTooHeavy;
    private String msgNoSpace;
    private String msgCaptured;
    private String msgPlaced;
    private String msgCombatBlocked;

    /**
     * Per-player end of cooldown in epoch milliseconds; an expired entry is removed the next time
     * getRemainingCooldownSeconds reads it.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();
    /**
     * UUIDs of entities whose pickup is in progress, so a second pickup of the same entity during
     * that call is refused.
     */
    private final Set<UUID> processing = new HashSet<>();

    /**
     * The repeating slowness task, or null when stopped; only startOrStopSlownessTask and
     * stopSlownessTask change it.
     */
    private BukkitTask slownessTask;

    /**
     * The keys must be set before reload runs, since the slowness task it may start calls
     * isCarryingNow, which reads kindKey.
     */
    public CarryManager(MinecraftAlarm plugin) {
        this.plugin = plugin;

        this.kindKey = new NamespacedKey(plugin, "carry_kind");
        this.tokenKey = new NamespacedKey(plugin, "carry_token");
        this.weightKey = new NamespacedKey(plugin, "carry_weight");

        this.entityTypeKey = new NamespacedKey(plugin, "carry_entity_type");
        this.entityNameKey = new NamespacedKey(plugin, "carry_entity_name");
        this.entityNameVisibleKey = new NamespacedKey(plugin, "carry_entity_name_visible");
        this.entityAgeKey = new NamespacedKey(plugin, "carry_entity_age");
        this.villagerProfessionKey = new NamespacedKey(plugin, "carry_villager_profession");
        this.villagerTypeKey = new NamespacedKey(plugin, "carry_villager_type");
        this.villagerLevelKey = new NamespacedKey(plugin, "carry_villager_level");

        this.blockMaterialKey = new NamespacedKey(plugin, "carry_block_material");
        this.blockDataKey = new NamespacedKey(plugin, "carry_block_data");
        this.blockInventoryKey = new NamespacedKey(plugin, "carry_block_inventory");
        this.spawnerTypeKey = new NamespacedKey(plugin, "carry_spawner_type");

        reload();
    }

    /**
     * Reads every carry setting and then restarts or stops the slowness task to match them, so a
     * call after a config change takes effect at once.
     */
    public void reload() {
        FileConfiguration config = plugin.getConfig();

        boolean configuredEnabled = config.getBoolean("carry.enabled", false);
        // When a premium manager exists, its feature flag alone decides, and carry.enabled from
        // the config is ignored.
        this.enabled = plugin.getPremiumManager() != null
                ? plugin.getPremiumManager().isFeatureActive("carry.enabled")
                : configuredEnabled;

        this.allowSpawner = config.getBoolean("carry.allow-spawner", false);
        this.allowVillager = config.getBoolean("carry.allow-villager", false);
        this.combatBlocked = config.getBoolean("carry.combat-blocked", true);
        this.disallowOffhand = config.getBoolean("carry.disallow-offhand", true);
        this.applySlowness = config.getBoolean("carry.apply-slowness", true);
        // Clamped to at least zero; the default of 1 gives Slowness II, since potion amplifiers
        // start at zero.
        this.slownessAmplifier = Math.max(0, config.getInt("carry.slowness-amplifier", 1));

        // max-weight is at least 1 and the cooldown at least 0; a cooldown of 0 turns setCooldown
        // into a no-op.
        this.maxWeight = Math.max(1, config.getInt("carry.max-weight", 20));
        this.cooldownSeconds = Math.max(0, config.getInt("carry.cooldown-seconds", 3));
        // An unknown, blank or air material name falls back to NAME_TAG.
        this.entityItemMaterial = parseMaterial(config.getString("carry.entity-item-material", "NAME_TAG"), Material.NAME_TAG);

        // Message templates; %seconds%, %max% and %name% are filled in by a plain string replace
        // where each message is sent.
        this.msgDisabled = config.getString("carry.messages.disabled", "&cCarry ist aktuell deaktiviert.");
        this.msgCooldown = config.getString("carry.messages.cooldown", "&cWarte noch &f%seconds%s&c.");
        this.msgAlreadyCarrying = config.getString("carry.messages.already-carrying", "&cDu traegst bereits etwas.");
        this.msgNeedEmptyMainHand = config.getString("carry.messages.need-empty-main-hand", "&cDeine Haupthand muss leer sein.");
        this.msgNotAllowed = config.getString("carry.messages.not-allowed", "&cDas kannst du nicht tragen.");
        this.msgTooHeavy = config.getString("carry.messages.too-heavy", "&cZu schwer. Maximal erlaubt: &f%max%.");
        this.msgNoSpace = config.getString("carry.messages.no-space", "&cDu hast keinen Platz im Inventar.");
        this.msgCaptured = config.getString("carry.messages.captured", "&aDu traegst jetzt: &f%name%.");
        this.msgPlaced = config.getString("carry.messages.placed", "&aDu hast abgesetzt: &f%name%.");
        this.msgCombatBlocked = config.getString("carry.messages.combat-blocked", "&cKein Combat w\u00e4hrend du etwas tr\u00e4gst.");

        startOrStopSlownessTask();
    }

    /**
     * Clears cooldowns and pickup markers and stops the slowness task; a later reload schedules
     * the task again.
     */
    public void shutdown() {
        cooldownUntil.clear();
        processing.clear();
        stopSlownessTask();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Both getters report false whenever the whole feature is disabled, whatever the individual
     * setting is.
     */
    public boolean isCombatBlocked() {
        return enabled && combatBlocked;
    }

    public boolean isDisallowOffhand() {
        return enabled && disallowOffhand;
    }

    /**
     * Any item whose meta has the kind tag counts, whatever the tag's value; items without meta
     * are rejected before getItemMeta is called.
     */
    public boolean isCarryItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(kindKey, PersistentDataType.STRING);
    }

    /**
     * getCarryKind returns null for untagged items, so these checks are false for them instead of
     * throwing.
     */
    public boolean isCarryEntityItem(ItemStack item) {
        return "entity".equals(getCarryKind(item));
    }

    public boolean isCarryBlockItem(ItemStack item) {
        return "block".equals(getCarryKind(item));
    }

    /**
     * Scans the main storage slots, which include the hotbar, and then the off hand; armor slots
     * are not checked.
     */
    public boolean isCarryingNow(Player player) {
        if (player == null) {
            return false;
        }
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (isCarryItem(item)) {
                return true;
            }
        }
        return isCarryItem(player.getInventory().getItemInOffHand());
    }

    /**
     * Keeps only a carry item in the selected hotbar slot and drops every other one, including one
     * in the off hand, at the player's location. With the held slot at 2 and carry items in slots
     * 2 and 9, only the item from slot 9 is dropped.
     */
    public void enforceSingleCarry(Player player) {
        if (player == null) {
            return;
        }
        int heldSlot = player.getInventory().getHeldItemSlot();
        List<ItemStack> toDrop = new ArrayList<>();

        ItemStack[] storage = player.getInventory().getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            ItemStack item = storage[slot];
            if (!isCarryItem(item)) {
                continue;
            }
            if (slot == heldSlot) {
                continue;
            }
            // The clone is taken before the slot is cleared, so the dropped stack is separate from
            // the inventory.
            toDrop.add(item.clone());
            player.getInventory().setItem(slot, null);
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (isCarryItem(offHand)) {
            toDrop.add(offHand.clone());
            player.getInventory().setItemInOffHand(null);
        }

        // When nothing was found there is no drop, no inventory update and no message.
        if (toDrop.isEmpty()) {
            return;
        }
        for (ItemStack item : toDrop) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        player.updateInventory();
        MessageUtil.send(player, plugin, "&eGetragenes Objekt wurde fallengelassen.");
    }

    /**
     * Puts down a carry item left in the slot the player just switched away from. An entity is
     * spawned where the player looks, and a block is placed at the first free spot around the
     * player. If no spot or no valid stored data is found, the item stays in that slot. The
     * cooldown is neither checked nor set here.
     */
    public void releaseCarryOnSlotSwitch(Player player, int previousSlot) {
        if (player == null || previousSlot < 0) {
            return;
        }

        ItemStack carried = player.getInventory().getItem(previousSlot);
        if (!isCarryItem(carried)) {
            return;
        }

        String kind = getCarryKind(carried);
        if ("entity".equals(kind)) {
            Location spawnLoc = resolveAutoEntityReleaseLocation(player);
            if (spawnLoc == null || spawnLoc.getWorld() == null) {
                return;
            }

            String rawType = readString(carried, entityTypeKey);
            if (rawType == null) {
                return;
            }

            EntityType type;
            try {
                type = EntityType.valueOf(rawType);
            } catch (IllegalArgumentException ex) {
                return;
            }

            // Entity data is restored only when the spawned entity is living, but the item is
            // cleared either way.
            Entity spawned = spawnLoc.getWorld().spawnEntity(spawnLoc, type);
            if (spawned instanceof LivingEntity living) {
                restoreEntityData(carried, living);
            }

            player.getInventory().setItem(previousSlot, null);
            player.updateInventory();
            MessageUtil.send(player, plugin, msgPlaced.replace("%name%", type.name()));
            return;
        }

        if ("block".equals(kind)) {
            Block placeBlock = resolveAutoBlockRelease(player);
            if (placeBlock == null) {
                return;
            }

            String materialName = readString(carried, blockMaterialKey);
            String blockDataString = readString(carried, blockDataKey);
            if (materialName == null || blockDataString == null) {
                return;
            }

            Material material;
            try {
                material = Material.valueOf(materialName);
            } catch (IllegalArgumentException ex) {
                return;
            }

            // The material is set first, then the exact saved state; a block data string that
            // cannot be parsed leaves the material's default state. Physics stay off for both
            // steps.
            placeBlock.setType(material, false);
            try {
                placeBlock.setBlockData(Bukkit.createBlockData(blockDataString), false);
            } catch (IllegalArgumentException ignored) {
            }

            // The state snapshot is taken after the type change, so it reflects the new block.
            BlockState state = placeBlock.getState();
            if (state instanceof CreatureSpawner spawner) {
                String spawnType = readString(carried, spawnerTypeKey);
                if (spawnType != null) {
                    try {
                        spawner.setSpawnedType(EntityType.valueOf(spawnType));
                        spawner.update(true, false);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            // Contents are written back only if decoding succeeded; a null result leaves the
            // container empty.
            if (state instanceof Container container) {
                String encodedInventory = readString(carried, blockInventoryKey);
                if (encodedInventory != null && !encodedInventory.isBlank()) {
                    ItemStack[] restored = deserializeInventory(encodedInventory);
                    if (restored != null) {
                        container.getInventory().setContents(restored);
                        container.update(true, false);
                    }
                }
            }

            player.getInventory().setItem(previousSlot, null);
            player.updateInventory();
            MessageUtil.send(player, plugin, msgPlaced.replace("%name%", material.name()));
        }
    }

    /**
     * The checks run in this order, and the first one that fails sends its message and returns
     * false: feature disabled, already carrying, main hand not empty, cooldown running.
     */
    public boolean canAttemptCarry(Player player) {
        if (!enabled) {
            MessageUtil.send(player, plugin, msgDisabled);
            return false;
        }
        if (isCarryingNow(player)) {
            MessageUtil.send(player, plugin, msgAlreadyCarrying);
            return false;
        }
        if (player.getInventory().getItemInMainHand().getType() != Material.AIR) {
            MessageUtil.send(player, plugin, msgNeedEmptyMainHand);
            return false;
        }
        int cooldownLeft = getRemainingCooldownSeconds(player);
        if (cooldownLeft > 0) {
            MessageUtil.send(player, plugin, msgCooldown.replace("%seconds%", String.valueOf(cooldownLeft)));
            return false;
        }
        return true;
    }

    /**
     * Picks up a living entity as a carry item in the main hand. The item is built from the entity
     * before anything changes. The entity is removed only after the item reached the hand, so a
     * failed hand-over leaves it in the world.
     */
    public boolean pickupEntity(Player player, Entity entity) {
        if (!canAttemptCarry(player)) {
            return false;
        }
        if (entity == null || !entity.isValid() || processing.contains(entity.getUniqueId())) {
            return false;
        }
        if (!(entity instanceof LivingEntity)) {
            MessageUtil.send(player, plugin, msgNotAllowed);
            return false;
        }
        EntityType type = entity.getType();
        if (!isEntityAllowed(type, entity)) {
            MessageUtil.send(player, plugin, msgNotAllowed);
            return false;
        }

        // Entities that pass isEntityAllowed are villagers at weight 10 or animals at weight 6,
        // both under the default maximum of 20.
        int weight = computeEntityWeight(entity);
        if (weight > maxWeight) {
            MessageUtil.send(player, plugin, msgTooHeavy.replace("%max%", String.valueOf(maxWeight)));
            return false;
        }

        ItemStack carryItem = createEntityCarryItem((LivingEntity) entity, weight);
        if (!canFit(player, carryItem)) {
            MessageUtil.send(player, plugin, msgNoSpace);
            return false;
        }

        // The marker is removed in finally, so it is cleared on every return path out of the try.
        processing.add(entity.getUniqueId());
        try {
            if (!giveCarryItem(player, carryItem)) {
                MessageUtil.send(player, plugin, msgNoSpace);
                return false;
            }
            entity.remove();
            setCooldown(player);
            MessageUtil.send(player, plugin, msgCaptured.replace("%name%", type.name()));
            return true;
        } finally {
            processing.remove(entity.getUniqueId());
        }
    }

    /**
     * Follows the same flow as pickupEntity for a block: rule and weight checks, an item built
     * from the live block with its state and contents, the hand-over, and then the block is set to
     * air without physics.
     */
    public boolean pickupBlock(Player player, Block block) {
        if (!canAttemptCarry(player)) {
            return false;
        }
        if (block == null || block.getType() == Material.AIR) {
            return false;
        }
        if (!isBlockAllowed(block)) {
            MessageUtil.send(player, plugin, msgNotAllowed);
            return false;
        }

        // Spawner 20, container 10, anything else 8; with the default maximum of 20 all pass, but
        // a max-weight of 15 rejects a spawner.
        int weight = computeBlockWeight(block);
        if (weight > maxWeight) {
            MessageUtil.send(player, plugin, msgTooHeavy.replace("%max%", String.valueOf(maxWeight)));
            return false;
        }

        // The name is read here because the block is turned to air further down.
        String blockName = block.getType().name();
        ItemStack carryItem = createBlockCarryItem(block, weight);
        if (!canFit(player, carryItem)) {
            MessageUtil.send(player, plugin, msgNoSpace);
            return false;
        }

        if (!giveCarryItem(player, carryItem)) {
            MessageUtil.send(player, plugin, msgNoSpace);
            return false;
        }

        block.setType(Material.AIR, false);
        setCooldown(player);
        MessageUtil.send(player, plugin, msgCaptured.replace("%name%", blockName));
        return true;
    }

    /**
     * Spawns the entity stored in the item at the target, restores its data and takes one item
     * from the main hand, so the caller must be using this item from the main hand. Nothing spawns
     * during a cooldown, when the world is missing, when the chunk is not loaded, or when the
     * stored type is absent or not a known EntityType.
     */
    public boolean placeCarriedEntity(Player player, ItemStack item, Location target) {
        if (!enabled || !isCarryEntityItem(item)) {
            return false;
        }
        int cooldownLeft = getRemainingCooldownSeconds(player);
        if (cooldownLeft > 0) {
            MessageUtil.send(player, plugin, msgCooldown.replace("%seconds%", String.valueOf(cooldownLeft)));
            return false;
        }

        if (target.getWorld() == null || !target.getChunk().isLoaded()) {
            MessageUtil.send(player, plugin, "&cChunk ist nicht geladen.");
            return false;
        }
        String rawType = readString(item, entityTypeKey);
        if (rawType == null) {
            return false;
        }

        EntityType type;
        try {
            type = EntityType.valueOf(rawType);
        } catch (IllegalArgumentException ex) {
            return false;
        }

        Entity spawned = target.getWorld().spawnEntity(target, type);
        if (spawned instanceof LivingEntity living) {
            restoreEntityData(item, living);
        }

        consumeOneFromMainHand(player);
        setCooldown(player);
        MessageUtil.send(player, plugin, msgPlaced.replace("%name%", type.name()));
        return true;
    }

    /**
     * Turns a block the caller has already placed from the carry item into the stored block and
     * its state. The item itself is not changed here.
     */
    public boolean applyCarryBlockPlacement(Player player, Block placedBlock, ItemStack item) {
        if (!enabled || !isCarryBlockItem(item)) {
            return false;
        }
        int cooldownLeft = getRemainingCooldownSeconds(player);
        if (cooldownLeft > 0) {
            MessageUtil.send(player, plugin, msgCooldown.replace("%seconds%", String.valueOf(cooldownLeft)));
            // The block the caller placed is reverted to air, so nothing stays in the world while
            // the cooldown runs.
            placedBlock.setType(Material.AIR, false);
            return false;
        }

        String materialName = readString(item, blockMaterialKey);
        String blockDataString = readString(item, blockDataKey);
        if (materialName == null || blockDataString == null) {
            return false;
        }

        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException ex) {
            return false;
        }

        // Uses the same restore sequence as releaseCarryOnSlotSwitch: type, block data, spawner
        // type, then container contents.
        placedBlock.setType(material, false);
        try {
            placedBlock.setBlockData(Bukkit.createBlockData(blockDataString), false);
        } catch (IllegalArgumentException ignored) {
        }

        BlockState state = placedBlock.getState();
        if (state instanceof CreatureSpawner spawner) {
            String spawnType = readString(item, spawnerTypeKey);
            if (spawnType != null) {
                try {
                    spawner.setSpawnedType(EntityType.valueOf(spawnType));
                    spawner.update(true, false);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (state instanceof Container container) {
            String encodedInventory = readString(item, blockInventoryKey);
            if (encodedInventory != null && !encodedInventory.isBlank()) {
                ItemStack[] restored = deserializeInventory(encodedInventory);
                if (restored != null) {
                    container.getInventory().setContents(restored);
                    container.update(true, false);
                }
            }
        }

        // The cooldown starts only after a placement that got past the data checks.
        setCooldown(player);
        MessageUtil.send(player, plugin, msgPlaced.replace("%name%", material.name()));
        return true;
    }

    /**
     * Cancels damage dealt by a player who holds a carry item, either directly or through that
     * player's projectile, while combat blocking is on.
     */
    public void handleCombatBlock(EntityDamageByEntityEvent event) {
        if (!isCombatBlocked()) {
            return;
        }
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) {
            return;
        }
        if (!isCarryingNow(attacker)) {
            return;
        }
        event.setCancelled(true);
        MessageUtil.send(attacker, plugin, msgCombatBlocked);
    }

    /**
     * A direct player hit or a projectile shot by a player resolves to that player; any other
     * damager or shooter gives null.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player shooter) {
                return shooter;
            }
        }
        return null;
    }

    /**
     * Walks the line of sight for up to 4 blocks and returns the top center of the first solid
     * block that is not passable. If none is hit, or the iterator throws, the point 1.5 blocks
     * ahead of the eyes is used. For example, looking at the block at (10, 64, 5) gives (10.5,
     * 65.0, 5.5).
     */
    private Location resolveAutoEntityReleaseLocation(Player player) {
        Location eye = player.getEyeLocation();
        try {
            BlockIterator iterator = new BlockIterator(player, 4);
            while (iterator.hasNext()) {
                Block block = iterator.next();
                if (block.getType().isAir() || block.isPassable()) {
                    continue;
                }
                return block.getLocation().add(0.5, 1.0, 0.5);
            }
        } catch (Exception ignored) {
        }
        return eye.add(eye.getDirection().normalize().multiply(1.5));
    }

    /**
     * Tries the feet block, the two blocks above it, then the block 1.2 blocks along the view
     * direction and the one above that, and returns the first that is air or passable. The
     * direction includes pitch, so looking down moves the forward points downward. A passable
     * block chosen here is overwritten by the placed block.
     */
    private Block resolveAutoBlockRelease(Player player) {
        Location origin = player.getLocation();
        List<Block> candidates = List.of(
                origin.getBlock(),
                origin.clone().add(0, 1, 0).getBlock(),
                origin.clone().add(0, 2, 0).getBlock(),
                origin.clone().add(origin.getDirection().normalize().multiply(1.2)).getBlock(),
                origin.clone().add(origin.getDirection().normalize().multiply(1.2)).add(0, 1, 0).getBlock()
        );
        for (Block candidate : candidates) {
            if (candidate.getType().isAir() || candidate.isPassable()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The blacklist is checked first; villagers then depend on allow-villager, and any other
     * entity passes only if it is an Animals.
     */
    private boolean isEntityAllowed(EntityType type, Entity entity) {
        if (BLACKLISTED_ENTITY_TYPES.contains(type)) {
            return false;
        }
        if (entity instanceof Villager) {
            return allowVillager;
        }
        return entity instanceof Animals;
    }

    private boolean isBlockAllowed(Block block) {
        // A block without an item form (wall torch, crops) could not be held as a carry item.
        if (BLACKLISTED_BLOCKS.contains(block.getType()) || !block.getType().isItem()) {
            return false;
        }
        // Spawners pass only when allow-spawner is enabled.
        if (block.getType() == Material.SPAWNER && !allowSpawner) {
            return false;
        }
        return true;
    }

    /**
     * Weights are fixed by kind, not by size or health.
     */
    private int computeEntityWeight(Entity entity) {
        if (entity instanceof Villager) {
            return 10;
        }
        if (entity instanceof Animals) {
            return 6;
        }
        return 12;
    }

    private int computeBlockWeight(Block block) {
        if (block.getType() == Material.SPAWNER) {
            return 20;
        }
        if (block.getState() instanceof Container) {
            return 10;
        }
        return 8;
    }

    /**
     * Builds the entity carry item and copies the entity's type, its custom name with visibility,
     * its age and its villager data into tags. If the material has no meta, the bare item is
     * returned without tags, and isCarryItem then does not recognize it.
     */
    private ItemStack createEntityCarryItem(LivingEntity entity, int weight) {
        ItemStack item = new ItemStack(entityItemMaterial, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(MessageUtil.color("&6Carry: &f" + entity.getType().name()));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(kindKey, PersistentDataType.STRING, "entity");
        // A fresh random token makes each carry item's meta different, so two carry items never
        // count as similar and cannot stack.
        pdc.set(tokenKey, PersistentDataType.STRING, UUID.randomUUID().toString());
        pdc.set(weightKey, PersistentDataType.INTEGER, weight);
        pdc.set(entityTypeKey, PersistentDataType.STRING, entity.getType().name());

        if (entity.customName() != null) {
            // The name is stored in the legacy section-sign format, which restoreEntityData
            // decodes with the same serializer; visibility is stored as 1 or 0.
            pdc.set(entityNameKey, PersistentDataType.STRING, LegacyComponentSerializer.legacySection().serialize(entity.customName()));
            pdc.set(entityNameVisibleKey, PersistentDataType.INTEGER, entity.isCustomNameVisible() ? 1 : 0);
        }

        if (entity instanceof Ageable ageable) {
            // The age comes from Ageable, where a negative value means a baby, so a baby is placed
            // back as a baby.
            pdc.set(entityAgeKey, PersistentDataType.INTEGER, ageable.getAge());
        }

        if (entity instanceof Villager villager) {
            pdc.set(villagerProfessionKey, PersistentDataType.STRING, villager.getProfession().name());
            pdc.set(villagerTypeKey, PersistentDataType.STRING, villager.getVillagerType().name());
            pdc.set(villagerLevelKey, PersistentDataType.INTEGER, villager.getVillagerLevel());
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a carry item of the block's own material and stores the full block data string, a
     * spawner's spawned type and a container's contents.
     */
    private ItemStack createBlockCarryItem(Block block, int weight) {
        Material material = block.getType();
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(MessageUtil.color("&6Carry: &f" + material.name()));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(kindKey, PersistentDataType.STRING, "block");
        pdc.set(tokenKey, PersistentDataType.STRING, UUID.randomUUID().toString());
        pdc.set(weightKey, PersistentDataType.INTEGER, weight);
        pdc.set(blockMaterialKey, PersistentDataType.STRING, material.name());
        // getAsString keeps properties such as facing, and Bukkit.createBlockData rebuilds them on
        // placement.
        pdc.set(blockDataKey, PersistentDataType.STRING, block.getBlockData().getAsString());

        BlockState state = block.getState();
        if (state instanceof CreatureSpawner spawner && spawner.getSpawnedType() != null) {
            pdc.set(spawnerTypeKey, PersistentDataType.STRING, spawner.getSpawnedType().name());
        }
        if (state instanceof Container container) {
            // Null means serialization failed; the item is then created without an inventory entry
            // and the block is placed back empty. A chest stores only its own half of a double
            // chest, since only this block is taken.
            String encoded = serializeInventory((state instanceof Chest chest ? chest.getBlockInventory() : container.getInventory()).getContents());
            if (encoded != null) {
                pdc.set(blockInventoryKey, PersistentDataType.STRING, encoded);
            }
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Each value is restored only if its tag exists. Enum names that no longer parse are skipped
     * one at a time, so one bad value does not stop the rest.
     */
    private void restoreEntityData(ItemStack item, LivingEntity entity) {
        String customName = readString(item, entityNameKey);
        if (customName != null && !customName.isBlank()) {
            entity.customName(LegacyComponentSerializer.legacySection().deserialize(customName));
            Integer nameVisible = readInt(item, entityNameVisibleKey);
            // A missing visibility tag counts as hidden.
            entity.setCustomNameVisible(nameVisible != null && nameVisible == 1);
        }

        Integer age = readInt(item, entityAgeKey);
        if (age != null && entity instanceof Ageable ageable) {
            ageable.setAge(age);
        }

        if (entity instanceof Villager villager) {
            String profession = readString(item, villagerProfessionKey);
            String type = readString(item, villagerTypeKey);
            Integer level = readInt(item, villagerLevelKey);
            if (profession != null) {
                try {
                    villager.setProfession(Villager.Profession.valueOf(profession));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (type != null) {
                try {
                    villager.setVillagerType(Villager.Type.valueOf(type));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (level != null) {
                // The level is clamped into 1 to 5, so a stored 7 becomes 5 and a stored 0 becomes
                // 1.
                villager.setVillagerLevel(Math.max(1, Math.min(5, level)));
            }
        }
    }

    /**
     * This reader and the two below return null for a null item, an item without meta or a missing
     * tag; callers treat null as absent data.
     */
    private String getCarryKind(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(kindKey, PersistentDataType.STRING);
    }

    private String readString(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private Integer readInt(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
    }

    /**
     * The item fits when the main hand is empty, the same condition giveCarryItem checks again
     * before the hand-over.
     */
    private boolean canFit(Player player, ItemStack item) {
        return player.getInventory().getItemInMainHand().getType() == Material.AIR;
    }

    /**
     * Puts the item straight into the main hand and never into another slot; returns false if the
     * hand is no longer empty.
     */
    private boolean giveCarryItem(Player player, ItemStack item) {
        if (player.getInventory().getItemInMainHand().getType() != Material.AIR) {
            return false;
        }
        player.getInventory().setItemInMainHand(item);
        player.updateInventory();
        return true;
    }

    /**
     * Removes one from the main-hand stack and clears the hand when the amount would reach zero;
     * an empty hand is left alone.
     */
    private void consumeOneFromMainHand(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) {
            return;
        }
        int next = hand.getAmount() - 1;
        if (next <= 0) {
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(next);
            player.getInventory().setItemInMainHand(hand);
        }
    }

    /**
     * Rounds up to whole seconds, so 2300 ms left reports 3 and 1 ms reports 1; only a deadline at
     * or before now counts as expired.
     */
    private int getRemainingCooldownSeconds(Player player) {
        Long until = cooldownUntil.get(player.getUniqueId());
        if (until == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (until <= now) {
            cooldownUntil.remove(player.getUniqueId());
            return 0;
        }
        return (int) Math.ceil((until - now) / 1000.0);
    }

    private void setCooldown(Player player) {
        if (cooldownSeconds <= 0) {
            return;
        }
        // With 3 seconds configured, the deadline is now plus 3000 ms; the long multiplier keeps
        // large settings from overflowing int.
        cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + cooldownSeconds * 1000L);
    }

    /**
     * Matches case-insensitively by upper-casing with Locale.ROOT, so "name_tag" gives NAME_TAG.
     */
    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            Material material = Material.valueOf(raw.toUpperCase(Locale.ROOT));
            return material.isAir() ? fallback : material;
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Writes the slot count and then each slot, empty ones included, so slot positions survive the
     * round trip; the bytes are Base64-encoded to fit a string tag. On any error it logs a warning
     * and returns null.
     */
    private String serializeInventory(ItemStack[] items) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            dataOutput.writeInt(items.length);
            for (ItemStack item : items) {
                dataOutput.writeObject(item);
            }
            dataOutput.flush();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception ex) {
            plugin.getLogger().warning("Carry-Inventar konnte nicht serialisiert werden: " + ex.getMessage());
            return null;
        }
    }

    private ItemStack[] deserializeInventory(String encoded) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
            // The data comes from an item a player holds, so only item classes may be read back.
            dataInput.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.lang.*;java.util.*;org.bukkit.**;com.google.common.collect.*;!*"));
            // The stored count sets the array size, so the restored array has as many slots as the
            // container or chest half that was taken.
            int size = dataInput.readInt();
            ItemStack[] items = new ItemStack[size];
            for (int i = 0; i < size; i++) {
                items[i] = (ItemStack) dataInput.readObject();
            }
            return items;
        } catch (Exception ex) {
            plugin.getLogger().warning("Carry-Inventar konnte nicht deserialisiert werden: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Cancels any running task before scheduling a new one, so repeated reloads never leave two
     * timers. With the feature or slowness turned off, it only stops the task.
     */
    private void startOrStopSlownessTask() {
        if (!enabled || !applySlowness) {
            stopSlownessTask();
            return;
        }
        if (slownessTask != null) {
            slownessTask.cancel();
        }

        // Runs every 20 ticks, starting 20 ticks after scheduling. Each effect lasts 40 ticks, so
        // it is renewed before it ends while the player carries, and it runs out within 40 ticks
        // after the carry ends. It is ambient, with no particles and no icon.
        slownessTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!isCarryingNow(online)) {
                    continue;
                }
                online.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS,
                        40,
                        slownessAmplifier,
                        true,
                        false,
                        false
                ));
            }
        }, 20L, 20L);
    }

    /**
     * Does nothing when no task is scheduled; setting the field to null marks the task as stopped
     * for startOrStopSlownessTask.
     */
    private void stopSlownessTask() {
        if (slownessTask != null) {
            slownessTask.cancel();
            slownessTask = null;
        }
    }
}
