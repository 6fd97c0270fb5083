// Stand-in for Paper's org.bukkit.Material: the materials SupplyCrates, the stand-in world and its loot tables use.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    // code: a = air, w = block that is no item, s = solid block, n = non-solid block, i = item; digits = max stack (64 if none)
    AIR("a"), WATER("w"), LAVA("w"),
    STONE("s"), COBBLESTONE("s"), DIRT("s"), GRASS_BLOCK("s"), SAND("s"), GRAVEL("s"), BEDROCK("s"), SANDSTONE("s"),
    NETHERRACK("s"), END_STONE("s"), OBSIDIAN("s"), OAK_LOG("s"), DARK_OAK_LOG("s"), OAK_PLANKS("s"), SPRUCE_PLANKS("s"),
    GLASS("s"), LIGHT_BLUE_STAINED_GLASS("s"), GRAY_STAINED_GLASS_PANE("s"), BLACK_STAINED_GLASS_PANE("s"),
    WHITE_WOOL("s"), GRAY_CONCRETE("s"), COAL_ORE("s"), IRON_ORE("s"), DIAMOND_ORE("s"), ANCIENT_DEBRIS("s"),
    IRON_BLOCK("s"), GOLD_BLOCK("s"), DIAMOND_BLOCK("s"), EMERALD_BLOCK("s"), TNT("s"), BEACON("s"), BARRIER("s"),
    CHEST("s"), TRAPPED_CHEST("s"), ENDER_CHEST("s"), BARREL("s"), DISPENSER("s"), DROPPER("s"), HOPPER("s"),
    FURNACE("s"), CRAFTING_TABLE("s"), PLAYER_HEAD("s"), ZOMBIE_HEAD("s"),
    TORCH("n"), TRIPWIRE_HOOK("n"), RAIL("n"), COBWEB("n"), POPPY("n"), SHORT_GRASS("n"), OAK_SAPLING("n"), BAMBOO("n"),
    LILY_PAD("n"), NETHER_WART("n"), WHEAT("n"),
    DIAMOND("i"), EMERALD("i"), IRON_INGOT("i"), GOLD_INGOT("i"), NETHERITE_INGOT("i"), COAL("i"), REDSTONE("i"),
    LAPIS_LAZULI("i"), GOLD_NUGGET("i"), IRON_NUGGET("i"), ECHO_SHARD("i"), STICK("i"), STRING("i"), BONE("i"),
    ROTTEN_FLESH("i"), GUNPOWDER("i"), SPIDER_EYE("i"), BLAZE_ROD("i"), GLOWSTONE_DUST("i"), SUGAR("i"), FEATHER("i"),
    LEATHER("i"), RABBIT_HIDE("i"), PHANTOM_MEMBRANE("i"), SLIME_BALL("i"), PAPER("i"), BOOK("i"), MAP("i"), BOWL("i"),
    NAME_TAG("i"), LEAD("i"), COMPASS("i"), CLOCK("i"), ARROW("i"), EXPERIENCE_BOTTLE("i"), HEART_OF_THE_SEA("i"),
    NAUTILUS_SHELL("i"), FIREWORK_ROCKET("i"), ENDER_PEARL("i16"), SNOWBALL("i16"), BUCKET("i16"),
    APPLE("i"), GOLDEN_APPLE("i"), ENCHANTED_GOLDEN_APPLE("i"), BREAD("i"), CARROT("i"), GOLDEN_CARROT("i"), POTATO("i"),
    BAKED_POTATO("i"), BEEF("i"), COOKED_BEEF("i"), PORKCHOP("i"), COOKED_PORKCHOP("i"), CHICKEN("i"),
    COOKED_CHICKEN("i"), MUTTON("i"), COD("i"), COOKED_COD("i"), SALMON("i"), TROPICAL_FISH("i"), PUFFERFISH("i"),
    WOODEN_AXE("i1"), STONE_AXE("i1"), IRON_SWORD("i1"), IRON_PICKAXE("i1"), IRON_AXE("i1"), GOLDEN_SWORD("i1"),
    DIAMOND_SWORD("i1"), DIAMOND_PICKAXE("i1"), DIAMOND_AXE("i1"), NETHERITE_SWORD("i1"), BOW("i1"), CROSSBOW("i1"),
    SHIELD("i1"), SHEARS("i1"), FLINT_AND_STEEL("i1"), FISHING_ROD("i1"), CARROT_ON_A_STICK("i1"),
    IRON_HELMET("i1"), IRON_CHESTPLATE("i1"), IRON_LEGGINGS("i1"), IRON_BOOTS("i1"), DIAMOND_HELMET("i1"),
    DIAMOND_CHESTPLATE("i1"), DIAMOND_LEGGINGS("i1"), DIAMOND_BOOTS("i1"), ELYTRA("i1"), SADDLE("i1"),
    TOTEM_OF_UNDYING("i1"), WATER_BUCKET("i1"), POTION("i1"), ENCHANTED_BOOK("i1"), MUSIC_DISC_13("i1");

    private final char kind;
    private final int maxStack;
    private final NamespacedKey key;

    Material(String code) {
        this.kind = code.charAt(0);
        // A code without digits gives 64, air included, while Bukkit gives AIR a maximum stack
        // size of 0.
        this.maxStack = code.length() > 1 ? Integer.parseInt(code.substring(1)) : 64;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return kind != 'i';
    }

    public boolean isSolid() {
        return kind == 's';
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isItem() {
        return kind != 'a' && kind != 'w';
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    /** Accepts "minecraft:diamond", "diamond", "DIAMOND", "Diamond Sword"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
