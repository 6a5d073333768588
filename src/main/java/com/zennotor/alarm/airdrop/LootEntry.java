/*
 * Holds one loot option: a material, min and max amounts, and a chance.
 */
package com.zennotor.alarm.airdrop;

import org.bukkit.Material;

public record LootEntry(Material material, int min, int max, double chance) {
}
