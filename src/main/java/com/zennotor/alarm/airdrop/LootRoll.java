/*
 * Pairs a material with an amount as one loot result.
 */
package com.zennotor.alarm.airdrop;

import org.bukkit.Material;

public record LootRoll(Material material, int amount) {
}
