/*
 * Spawns a FancyNpcs NPC in place of a player who quits illegally and lets other players beat it
 * down with left clicks. spawnDummy builds the NPC from the player's location, skin and worn items
 * and records it in activeDummies, keyed by the owner's UUID, with a health pool taken from
 * config. onNpcInteract finds the matching dummy, applies per-dummy cooldown and damage, and plays
 * hurt feedback. When health reaches zero, the dummy is removed and
 * LogoutManager.handleDummyKilled is told. removeDummy and shutdown despawn and unregister NPCs;
 * LogoutManager calls them on rejoin and on reload.
 */
package com.zennotor.alarm.logout;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.NpcManager;
import de.oliver.fancynpcs.api.actions.ActionTrigger;
import de.oliver.fancynpcs.api.events.NpcInteractEvent;
import de.oliver.fancynpcs.api.utils.NpcEquipmentSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class FancyNpcsLogoutDummyAdapter implements LogoutDummyAdapter, Listener {

    private final MinecraftAlarm plugin;
    private final LogoutManager logoutManager;
    private final NpcManager npcManager;
    /**
     * Holds at most one dummy per owner, because spawnDummy clears any earlier one first.
     * Interaction handling and the removal paths all read and change this map.
     */
    private final Map<UUID, ActiveLogoutDummy> activeDummies = new ConcurrentHashMap<>();

    public FancyNpcsLogoutDummyAdapter(MinecraftAlarm plugin, LogoutManager logoutManager) {
        this.plugin = plugin;
        this.logoutManager = logoutManager;
        // Asks FancyNpcs for its manager here, so this constructor fails if that plugin is not
        // loaded; LogoutManager catches that and falls back to the no-op adapter.
        this.npcManager = FancyNpcsPlugin.get().getNpcManager();
    }

    @Override
    public boolean isAvailable() {
        // Always true, because an instance only exists once construction with FancyNpcs has
        // succeeded.
        return true;
    }

    @Override
    public boolean spawnDummy(Player player) {
        if (player.getLocation().getWorld() == null) {
            return false;
        }

        // Despawns any leftover dummy for the same owner, so a repeated quit never leaves two NPCs
        // behind.
        removeDummy(player.getUniqueId());

        try {
            // The internal name is built from the player name and a UUID prefix; the location is
            // cloned so later player movement cannot shift the NPC data.
            NpcData npcData = new NpcData(buildInternalName(player), player.getUniqueId(), player.getLocation().clone());
            npcData.setDisplayName(MessageUtil.color(player.getName() + getDummySuffix()));
            npcData.setSkin(player.getUniqueId().toString());
            npcData.setShowInTab(false);
            npcData.setSpawnEntity(true);
            npcData.setCollidable(true);
            npcData.setTurnToPlayer(false);
            npcData.setInteractionCooldown(0f);
            copyEquipment(player, npcData);

            Npc npc = FancyNpcsPlugin.get().getNpcAdapter().apply(npcData);
            // Keeps the dummy out of FancyNpcs' saved NPC file, so it exists only while the server
            // runs.
            npc.setSaveToFile(false);
            npc.create();
            npcManager.registerNpc(npc);
            npc.spawnForAll();

            ActiveLogoutDummy activeDummy = new ActiveLogoutDummy(
                    player.getUniqueId(),
                    player.getName(),
                    npc,
                    Math.max(1.0D, plugin.getConfig().getDouble("logout-penalty.dummy.health", 20.0D))
            );
            activeDummies.put(player.getUniqueId(), activeDummy);

            String spawnMessage = plugin.getConfig().getString("logout-penalty.dummy.spawn-message", "");
            if (spawnMessage != null && !spawnMessage.isBlank()) {
                NotificationUtil.broadcast(plugin, "announcements", spawnMessage.replace("%player%", player.getName()));
            }
            return true;
        } catch (Throwable ex) {
            plugin.getLogger().warning("Logout-Dummy konnte nicht erstellt werden: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void removeDummy(UUID ownerUuid) {
        // Takes the entry out of the map first, so a second call for the same owner is a no-op.
        ActiveLogoutDummy activeDummy = activeDummies.remove(ownerUuid);
        if (activeDummy == null) {
            return;
        }

        // Despawning and unregistering each have their own try, so a failure in one still lets the
        // other run.
        try {
            activeDummy.npc.removeForAll();
        } catch (Throwable ignored) {
        }
        try {
            npcManager.removeNpc(activeDummy.npc);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void shutdown() {
        // Loops over a copy of the keys, because removeDummy deletes entries during the loop.
        List<UUID> ownerIds = new ArrayList<>(activeDummies.keySet());
        for (UUID ownerUuid : ownerIds) {
            removeDummy(ownerUuid);
        }
    }

    @EventHandler
    public void onNpcInteract(NpcInteractEvent event) {
        // Only left clicks count as attacks; right clicks and other triggers fall through to
        // FancyNpcs' normal handling.
        if (event.getInteractionType() != ActionTrigger.LEFT_CLICK) {
            return;
        }

        ActiveLogoutDummy activeDummy = findDummy(event.getNpc());
        if (activeDummy == null) {
            return;
        }

        // Cancels the interaction for every dummy hit, including spectator clicks that deal no
        // damage.
        event.setCancelled(true);

        Player attacker = event.getPlayer();
        if (attacker.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        long now = System.currentTimeMillis();
        long cooldown = Math.max(0L, plugin.getConfig().getLong("logout-penalty.dummy.damage-cooldown-ms", 450L));
        // lastDamageAt starts at 0, so the first hit passes; with the 450 ms default, a second hit
        // 300 ms later is ignored.
        if (now - activeDummy.lastDamageAt < cooldown) {
            return;
        }
        activeDummy.lastDamageAt = now;

        double damage = calculateDamage(attacker);
        // Clamped at zero, so an overkill hit still reports exactly 0 HP and ends the dummy.
        activeDummy.health = Math.max(0.0D, activeDummy.health - damage);
        playDamageFeedback(activeDummy, attacker, damage);

        if (activeDummy.health > 0.0D) {
            attacker.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(MessageUtil.color(
                    "&cLogout-Dummy: &f" + formatHealth(activeDummy.health) + " HP"
            )));
            return;
        }

        // The dummy is removed before the kill is reported, so a second click in the same moment
        // cannot kill it twice.
        removeDummy(activeDummy.ownerUuid);
        MessageUtil.send(attacker, plugin, "&aDu hast den Logout-Dummy von &f" + activeDummy.playerName + " &aeliminiert.");
        logoutManager.handleDummyKilled(activeDummy.ownerUuid, activeDummy.playerName, attacker);
    }

    private ActiveLogoutDummy findDummy(Npc npc) {
        for (ActiveLogoutDummy activeDummy : activeDummies.values()) {
            // Matches by identity or by entity id, since the event's Npc may be a different object
            // for the same NPC.
            if (activeDummy.npc == npc || activeDummy.npc.getEntityId() == npc.getEntityId()) {
                return activeDummy;
            }
        }
        return null;
    }

    private void copyEquipment(Player player, NpcData npcData) {
        addEquipment(npcData, NpcEquipmentSlot.MAINHAND, player.getInventory().getItemInMainHand());
        addEquipment(npcData, NpcEquipmentSlot.OFFHAND, player.getInventory().getItemInOffHand());
        addEquipment(npcData, NpcEquipmentSlot.HEAD, player.getInventory().getHelmet());
        addEquipment(npcData, NpcEquipmentSlot.CHEST, player.getInventory().getChestplate());
        addEquipment(npcData, NpcEquipmentSlot.LEGS, player.getInventory().getLeggings());
        addEquipment(npcData, NpcEquipmentSlot.FEET, player.getInventory().getBoots());
    }

    /**
     * Plays the hurt animation in the attacker's direction, a hurt sound and damage particles at
     * chest height on the NPC's server-side entity; it does nothing if no such entity is found.
     */
    private void playDamageFeedback(ActiveLogoutDummy activeDummy, Player attacker, double damage) {
        Entity entity = findNpcEntity(activeDummy.npc);
        if (entity == null) {
            return;
        }

        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.playHurtAnimation(attacker.getLocation().getYaw());
        }

        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.9f, 1.0f);

        // One particle per 2 damage, from 1 to 8: 7 damage gives round(3.5) = 4, and 20 damage is
        // capped at 8.
        int particleCount = Math.max(1, (int) Math.round(Math.min(8.0D, damage / 2.0D)));
        entity.getWorld().spawnParticle(
                Particle.DAMAGE_INDICATOR,
                entity.getLocation().add(0.0D, 1.2D, 0.0D),
                particleCount,
                0.2D,
                0.3D,
                0.2D,
                0.05D
        );
    }

    /**
     * Scans the entities of every loaded world for the NPC's entity id; a non-positive id means no
     * entity exists, so the scan is skipped.
     */
    private Entity findNpcEntity(Npc npc) {
        int entityId = npc.getEntityId();
        if (entityId <= 0) {
            return null;
        }

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getEntityId() == entityId) {
                    return entity;
                }
            }
        }
        return null;
    }

    private void addEquipment(NpcData npcData, NpcEquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        // Clones the item so the NPC's equipment stays the same if the player's inventory changes
        // later.
        npcData.addEquipment(slot, item.clone());
    }

    private double calculateDamage(Player attacker) {
        AttributeInstance attribute = attacker.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        // Uses the attacker's attack-damage attribute, which includes the held weapon, and
        // otherwise 1; the result is never below 1.
        double damage = attribute != null ? attribute.getValue() : 1.0D;
        return Math.max(1.0D, damage);
    }

    private String buildInternalName(Player player) {
        String safeName = player.getName() == null ? "player" : player.getName().toLowerCase(Locale.ROOT);
        // Lowercases the name and strips other characters, so "Steve_99!" becomes "steve_99",
        // giving "logout-steve_99-" plus the first 8 UUID characters.
        safeName = safeName.replaceAll("[^a-z0-9_-]", "");
        if (safeName.isBlank()) {
            safeName = "player";
        }
        String uuidPrefix = player.getUniqueId().toString().substring(0, 8);
        return "logout-" + safeName + "-" + uuidPrefix;
    }

    private String getDummySuffix() {
        return plugin.getConfig().getString("logout-penalty.dummy.suffix", " &7[Ausgeloggt]");
    }

    private String formatHealth(double health) {
        // Values within 0.05 of a whole number print without decimals, so 13.97 shows "14" and
        // 13.5 shows "13.5".
        if (Math.abs(health - Math.rint(health)) < 0.05D) {
            return String.valueOf((int) Math.rint(health));
        }
        return String.format(Locale.ROOT, "%.1f", health);
    }

    /**
     * Mutable per-dummy state: health and lastDamageAt change on each accepted hit, and the owner
     * fields identify who to penalize on a kill.
     */
    private static final class ActiveLogoutDummy {
        private final UUID ownerUuid;
        private final String playerName;
        private final Npc npc;
        private double health;
        private long lastDamageAt;

        private ActiveLogoutDummy(UUID ownerUuid, String playerName, Npc npc, double health) {
            this.ownerUuid = ownerUuid;
            this.playerName = playerName;
            this.npc = npc;
            this.health = health;
        }
    }
}
