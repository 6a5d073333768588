// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * The constants the plug-in names plus common ones a config file may name. The kind code says what
 * a constant is: A air, S solid block, P passable block (plants, portals, light), B passable block without an
 * item form, L liquid, I item only.
 */
public enum Material {
    AIR("A"), CAVE_AIR("A"), VOID_AIR("A"), STONE("S"), COBBLESTONE("S"), DIRT("S"), GRASS_BLOCK("S"),
    SAND("S"), GRAVEL("S"), CLAY("S"), BEDROCK("S"), OBSIDIAN("S"), CRYING_OBSIDIAN("S"), NETHERRACK("S"),
    END_STONE("S"), DEEPSLATE("S"), COBBLED_DEEPSLATE("S"), ANDESITE("S"), DIORITE("S"), GRANITE("S"),
    SANDSTONE("S"), OAK_LOG("S"), OAK_PLANKS("S"), SPRUCE_LOG("S"), SPRUCE_PLANKS("S"), BIRCH_LOG("S"),
    BIRCH_PLANKS("S"), OAK_LEAVES("S"), GLASS("S"), ICE("S"), PACKED_ICE("S"), SNOW_BLOCK("S"),
    MAGMA_BLOCK("S"), SOUL_SAND("S"), CACTUS("S"), PUMPKIN("S"), MELON("S"), HAY_BLOCK("S"), BOOKSHELF("S"),
    COAL_ORE("S"), IRON_ORE("S"), GOLD_ORE("S"), DIAMOND_ORE("S"), EMERALD_ORE("S"), REDSTONE_ORE("S"),
    LAPIS_ORE("S"), ANCIENT_DEBRIS("S"), COAL_BLOCK("S"), IRON_BLOCK("S"), GOLD_BLOCK("S"),
    DIAMOND_BLOCK("S"), EMERALD_BLOCK("S"), REDSTONE_BLOCK("S"), LAPIS_BLOCK("S"), NETHERITE_BLOCK("S"),
    CHEST("S"), TRAPPED_CHEST("S"), ENDER_CHEST("S"), BARREL("S"), SHULKER_BOX("S"), CRAFTING_TABLE("S"),
    FURNACE("S"), ANVIL("S"), ENCHANTING_TABLE("S"), HOPPER("S"), BEACON("S"), TNT("S"), SPAWNER("S"),
    BARRIER("S"), COMMAND_BLOCK("S"), CHAIN_COMMAND_BLOCK("S"), REPEATING_COMMAND_BLOCK("S"),
    STRUCTURE_BLOCK("S"), JIGSAW("S"), END_PORTAL_FRAME("S"), RESPAWN_ANCHOR("S"), PLAYER_HEAD("S"),
    SKELETON_SKULL("S"), ZOMBIE_HEAD("S"), CREEPER_HEAD("S"), WITHER_SKELETON_SKULL("S"), DRAGON_HEAD("S"),
    PIGLIN_HEAD("S"), WHITE_STAINED_GLASS("S"), ORANGE_STAINED_GLASS("S"), MAGENTA_STAINED_GLASS("S"),
    LIGHT_BLUE_STAINED_GLASS("S"), YELLOW_STAINED_GLASS("S"), LIME_STAINED_GLASS("S"),
    PINK_STAINED_GLASS("S"), GRAY_STAINED_GLASS("S"), LIGHT_GRAY_STAINED_GLASS("S"), CYAN_STAINED_GLASS("S"),
    PURPLE_STAINED_GLASS("S"), BLUE_STAINED_GLASS("S"), BROWN_STAINED_GLASS("S"), GREEN_STAINED_GLASS("S"),
    RED_STAINED_GLASS("S"), BLACK_STAINED_GLASS("S"), WHITE_STAINED_GLASS_PANE("S"),
    ORANGE_STAINED_GLASS_PANE("S"), MAGENTA_STAINED_GLASS_PANE("S"), LIGHT_BLUE_STAINED_GLASS_PANE("S"),
    YELLOW_STAINED_GLASS_PANE("S"), LIME_STAINED_GLASS_PANE("S"), PINK_STAINED_GLASS_PANE("S"),
    GRAY_STAINED_GLASS_PANE("S"), LIGHT_GRAY_STAINED_GLASS_PANE("S"), CYAN_STAINED_GLASS_PANE("S"),
    PURPLE_STAINED_GLASS_PANE("S"), BLUE_STAINED_GLASS_PANE("S"), BROWN_STAINED_GLASS_PANE("S"),
    GREEN_STAINED_GLASS_PANE("S"), RED_STAINED_GLASS_PANE("S"), BLACK_STAINED_GLASS_PANE("S"),
    WHITE_CONCRETE("S"), ORANGE_CONCRETE("S"), MAGENTA_CONCRETE("S"), LIGHT_BLUE_CONCRETE("S"),
    YELLOW_CONCRETE("S"), LIME_CONCRETE("S"), PINK_CONCRETE("S"), GRAY_CONCRETE("S"),
    LIGHT_GRAY_CONCRETE("S"), CYAN_CONCRETE("S"), PURPLE_CONCRETE("S"), BLUE_CONCRETE("S"),
    BROWN_CONCRETE("S"), GREEN_CONCRETE("S"), RED_CONCRETE("S"), BLACK_CONCRETE("S"), WHITE_WOOL("S"),
    ORANGE_WOOL("S"), MAGENTA_WOOL("S"), LIGHT_BLUE_WOOL("S"), YELLOW_WOOL("S"), LIME_WOOL("S"),
    PINK_WOOL("S"), GRAY_WOOL("S"), LIGHT_GRAY_WOOL("S"), CYAN_WOOL("S"), PURPLE_WOOL("S"), BLUE_WOOL("S"),
    BROWN_WOOL("S"), GREEN_WOOL("S"), RED_WOOL("S"), BLACK_WOOL("S"), GLASS_PANE("S"), SHORT_GRASS("P"),
    TALL_GRASS("P"), FERN("P"), DEAD_BUSH("P"), DANDELION("P"), POPPY("P"), OAK_SAPLING("P"), TORCH("P"),
    WALL_TORCH("B"), COBWEB("P"), SNOW("P"), LADDER("P"), VINE("P"), SUGAR_CANE("P"), KELP("P"), KELP_PLANT("B"),
    SEAGRASS("P"), TALL_SEAGRASS("B"), FIRE("B"), LIGHT("P"), NETHER_PORTAL("B"), END_PORTAL("B"),
    END_GATEWAY("B"), WATER("L"), LAVA("L"), DIAMOND("I"), EMERALD("I"), IRON_INGOT("I"), GOLD_INGOT("I"),
    NETHERITE_INGOT("I"), NETHERITE_SCRAP("I"), COAL("I"), REDSTONE("I"), LAPIS_LAZULI("I"), QUARTZ("I"),
    IRON_NUGGET("I"), GOLD_NUGGET("I"), STICK("I"), STRING("I"), FEATHER("I"), LEATHER("I"), GUNPOWDER("I"),
    BONE("I"), FLINT("I"), SLIME_BALL("I"), BLAZE_ROD("I"), ENDER_PEARL("I"), ENDER_EYE("I"),
    NETHER_STAR("I"), EXPERIENCE_BOTTLE("I"), TOTEM_OF_UNDYING("I"), APPLE("I"), GOLDEN_APPLE("I"),
    ENCHANTED_GOLDEN_APPLE("I"), BREAD("I"), COOKED_BEEF("I"), COOKED_PORKCHOP("I"), COOKED_CHICKEN("I"),
    COOKED_MUTTON("I"), COOKED_COD("I"), COOKED_SALMON("I"), BEEF("I"), PORKCHOP("I"), CHICKEN("I"),
    MUTTON("I"), CARROT("I"), GOLDEN_CARROT("I"), POTATO("I"), BAKED_POTATO("I"), MELON_SLICE("I"),
    COOKIE("I"), PUMPKIN_PIE("I"), CHORUS_FRUIT("I"), SWEET_BERRIES("I"), POTION("I"), SPLASH_POTION("I"),
    LINGERING_POTION("I"), GLASS_BOTTLE("I"), BUCKET("I"), WATER_BUCKET("I"), LAVA_BUCKET("I"),
    MILK_BUCKET("I"), BOW("I"), CROSSBOW("I"), ARROW("I"), SPECTRAL_ARROW("I"), TIPPED_ARROW("I"),
    TRIDENT("I"), SHIELD("I"), MACE("I"), FISHING_ROD("I"), FLINT_AND_STEEL("I"), SHEARS("I"), ELYTRA("I"),
    TURTLE_HELMET("I"), BOOK("I"), WRITABLE_BOOK("I"), WRITTEN_BOOK("I"), ENCHANTED_BOOK("I"), PAPER("I"),
    MAP("I"), FILLED_MAP("I"), COMPASS("I"), CLOCK("I"), SPYGLASS("I"), NAME_TAG("I"), SADDLE("I"),
    LEAD("I"), FIREWORK_ROCKET("I"), FIREWORK_STAR("I"), END_CRYSTAL("I"), SNOWBALL("I"), EGG("I"),
    ARMOR_STAND("I"), WOODEN_SWORD("I"), WOODEN_PICKAXE("I"), WOODEN_AXE("I"), WOODEN_SHOVEL("I"),
    WOODEN_HOE("I"), STONE_SWORD("I"), STONE_PICKAXE("I"), STONE_AXE("I"), STONE_SHOVEL("I"), STONE_HOE("I"),
    IRON_SWORD("I"), IRON_PICKAXE("I"), IRON_AXE("I"), IRON_SHOVEL("I"), IRON_HOE("I"), GOLDEN_SWORD("I"),
    GOLDEN_PICKAXE("I"), GOLDEN_AXE("I"), GOLDEN_SHOVEL("I"), GOLDEN_HOE("I"), DIAMOND_SWORD("I"),
    DIAMOND_PICKAXE("I"), DIAMOND_AXE("I"), DIAMOND_SHOVEL("I"), DIAMOND_HOE("I"), NETHERITE_SWORD("I"),
    NETHERITE_PICKAXE("I"), NETHERITE_AXE("I"), NETHERITE_SHOVEL("I"), NETHERITE_HOE("I"),
    LEATHER_HELMET("I"), LEATHER_CHESTPLATE("I"), LEATHER_LEGGINGS("I"), LEATHER_BOOTS("I"),
    CHAINMAIL_HELMET("I"), CHAINMAIL_CHESTPLATE("I"), CHAINMAIL_LEGGINGS("I"), CHAINMAIL_BOOTS("I"),
    IRON_HELMET("I"), IRON_CHESTPLATE("I"), IRON_LEGGINGS("I"), IRON_BOOTS("I"), GOLDEN_HELMET("I"),
    GOLDEN_CHESTPLATE("I"), GOLDEN_LEGGINGS("I"), GOLDEN_BOOTS("I"), DIAMOND_HELMET("I"),
    DIAMOND_CHESTPLATE("I"), DIAMOND_LEGGINGS("I"), DIAMOND_BOOTS("I"), NETHERITE_HELMET("I"),
    NETHERITE_CHESTPLATE("I"), NETHERITE_LEGGINGS("I"), NETHERITE_BOOTS("I"), WHITE_DYE("I"),
    ORANGE_DYE("I"), MAGENTA_DYE("I"), LIGHT_BLUE_DYE("I"), YELLOW_DYE("I"), LIME_DYE("I"), PINK_DYE("I"),
    GRAY_DYE("I"), LIGHT_GRAY_DYE("I"), CYAN_DYE("I"), PURPLE_DYE("I"), BLUE_DYE("I"), BROWN_DYE("I"),
    GREEN_DYE("I"), RED_DYE("I"), BLACK_DYE("I");

    private final char kind;

    Material(String code) {
        this.kind = code.charAt(0);
    }

    public boolean isAir() {
        return kind == 'A';
    }

    public boolean isBlock() {
        return kind != 'I';
    }

    public boolean isItem() {
        return kind != 'A' && kind != 'B' && kind != 'L';
    }

    public boolean isSolid() {
        return kind == 'S';
    }

    /** Tools, weapons, armour, potions and the like hold 1; pearls, snowballs, eggs and buckets 16; the rest 64. */
    public int getMaxStackSize() {
        String n = name();
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HOE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || n.endsWith("POTION")
                || n.endsWith("_BUCKET") || n.endsWith("_BOX")) {
            return 1;
        }
        return switch (this) {
            case BOW, CROSSBOW, TRIDENT, SHIELD, MACE, FISHING_ROD, FLINT_AND_STEEL, SHEARS, ELYTRA, SADDLE,
                 TOTEM_OF_UNDYING, ENCHANTED_BOOK, WRITABLE_BOOK, SPYGLASS -> 1;
            case ENDER_PEARL, SNOWBALL, EGG, BUCKET, ARMOR_STAND, WRITTEN_BOOK -> 16;
            default -> 64;
        };
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** Accepts any case, an optional "minecraft:" prefix and spaces or dashes for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        // Null gives null here; Bukkit's matchMaterial refuses null with IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Trimming and a prefix in any case go beyond Bukkit, which does not trim and strips only
        // a lower-case "minecraft:" prefix before upper-casing.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        // Dashes become underscores here, so "oak-log" finds OAK_LOG; Bukkit turns whitespace into
        // underscores and then drops other non-word characters, so there "oak-log" becomes OAKLOG
        // and gives null.
        n = n.replaceAll("[\\s-]+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
