/*
 * Keeps two config-driven ban lists, enchantment level thresholds and craftable materials, and
 * checks items against them. reload() rebuilds both lists from the "restrictions" config section,
 * and the constructor calls it so the lists are filled before any check. cleanInventory runs
 * isBanned on every occupied slot, clears the matches, writes the contents back and messages the
 * player once. isBannedCraft is a plain set lookup on the second list.
 */
package com.zennotor.alarm.restriction;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RestrictionManager {

    private final MinecraftAlarm plugin;
    /**
     * Maps each banned enchantment to the lowest level that counts as banned.
     */
    private final Map<Enchantment, Integer> bannedEnchantments = new HashMap<>();
    private final Set<Material> bannedCraftItems = new HashSet<>();

    public RestrictionManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clearing first means entries deleted from the config stop applying after a reload.
        bannedEnchantments.clear();
        bannedCraftItems.clear();

        // Entries have the form "ENCHANTMENT:LEVEL"
        for (String raw : plugin.getConfig().getStringList("restrictions.banned-enchantments")) {
            // "sharpness:5" splits into two parts, while entries with no colon or with extra
            // colons are skipped; a repeated enchantment keeps the last entry's level.
            String[] split = raw.split(":");
            if (split.length != 2) continue;
            // Uppercasing lets lowercase names in the config match; an unknown name gives null and
            // the entry is dropped below.
            Enchantment enchantment = Enchantment.getByName(split[0].toUpperCase(Locale.ROOT));
            int level;
            try {
                level = Integer.parseInt(split[1]);
            } catch (NumberFormatException ex) {
                continue;
            }
            if (enchantment != null) {
                bannedEnchantments.put(enchantment, level);
            }
        }

        for (String materialName : plugin.getConfig().getStringList("restrictions.banned-craft-items")) {
            Material material = Material.matchMaterial(materialName);
            if (material != null) {
                bannedCraftItems.add(material);
            }
        }
    }

    public void cleanInventory(Player player) {
        ItemStack[] content = player.getInventory().getContents();
        boolean removed = false;
        for (int i = 0; i < content.length; i++) {
            ItemStack stack = content[i];
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            if (isBanned(stack)) {
                // Clearing the slot only changes the local array until setContents runs.
                content[i] = null;
                removed = true;
            }
        }
        player.getInventory().setContents(content);
        if (removed) {
            // One message per call, however many slots were cleared.
            MessageUtil.send(player, plugin, "&cA restricted item was removed from your inventory.");
        }
    }

    public boolean isBanned(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return false;
        }
        // Only enchantment rules are checked here, so an item with no enchantments is never
        // banned.
        if (stack.getEnchantments().isEmpty()) {
            return false;
        }
        for (Map.Entry<Enchantment, Integer> enchant : stack.getEnchantments().entrySet()) {
            Integer minBannedLevel = bannedEnchantments.get(enchant.getKey());
            if (minBannedLevel == null) {
                continue;
            }
            // The threshold is inclusive: with "SHARPNESS:5" configured, Sharpness 5 or higher is
            // banned and Sharpness 4 is not.
            if (enchant.getValue() >= minBannedLevel) {
                return true;
            }
        }
        return false;
    }

    public boolean isBannedCraft(Material material) {
        return bannedCraftItems.contains(material);
    }
}
