// Stand-in server: the vanilla loot tables of the LootTables enum, each a short item list with amount ranges.
package standin.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.LootTables;

/**
 * Builds every table from the text spec when the class loads, and fails loading if any LootTables
 * constant has no line in the spec.
 */
public final class StandInLoot {
    /** key path: MATERIAL min-max, ... (min 0 means the entry may give nothing). */
    private static final String SPEC = """
            chests/abandoned_mineshaft: RAIL 4-8, TORCH 1-16, IRON_INGOT 1-5, BREAD 1-3, NAME_TAG 0-1, GOLDEN_APPLE 0-1
            chests/ancient_city: ECHO_SHARD 1-3, ENCHANTED_BOOK 0-1, DIAMOND_LEGGINGS 0-1, BONE 1-10, EXPERIENCE_BOTTLE 1-3
            chests/bastion_treasure: NETHERITE_INGOT 0-1, DIAMOND 1-3, GOLD_BLOCK 1-2, GOLDEN_APPLE 1-2, ANCIENT_DEBRIS 0-2
            chests/buried_treasure: HEART_OF_THE_SEA 1-1, IRON_INGOT 1-4, GOLD_INGOT 1-4, EMERALD 0-5, COOKED_COD 2-4
            chests/desert_pyramid: DIAMOND 0-3, GOLD_INGOT 2-7, BONE 4-6, ROTTEN_FLESH 3-7, ENCHANTED_GOLDEN_APPLE 0-1, SADDLE 0-1
            chests/end_city_treasure: DIAMOND 2-7, IRON_INGOT 4-8, EMERALD 2-6, DIAMOND_SWORD 0-1, DIAMOND_CHESTPLATE 0-1
            chests/igloo_chest: APPLE 1-3, COAL 1-4, GOLD_NUGGET 1-3, STONE_AXE 0-1, GOLDEN_APPLE 1-1
            chests/jungle_temple: DIAMOND 1-3, IRON_INGOT 1-5, GOLD_INGOT 2-7, BONE 4-6, BAMBOO 1-3
            chests/nether_bridge: DIAMOND 1-3, GOLD_INGOT 1-3, GOLDEN_SWORD 0-1, NETHER_WART 3-7, OBSIDIAN 2-4
            chests/pillager_outpost: CROSSBOW 0-1, WHEAT 3-5, POTATO 2-5, CARROT 3-5, DARK_OAK_LOG 2-3, EXPERIENCE_BOTTLE 0-1
            chests/ruined_portal: OBSIDIAN 1-2, FLINT_AND_STEEL 0-1, GOLD_NUGGET 4-24, GOLDEN_APPLE 0-2, CLOCK 0-1
            chests/shipwreck_supply: PAPER 1-12, POTATO 2-6, CARROT 4-8, WHEAT 8-21, COAL 2-8
            chests/shipwreck_treasure: IRON_INGOT 1-5, GOLD_INGOT 1-5, EMERALD 1-5, DIAMOND 0-1, EXPERIENCE_BOTTLE 0-1
            chests/simple_dungeon: SADDLE 0-1, IRON_INGOT 1-4, BREAD 1-3, BONE 1-8, GOLDEN_APPLE 0-1, MUSIC_DISC_13 0-1
            chests/spawn_bonus_chest: STICK 1-12, OAK_PLANKS 1-12, OAK_LOG 1-3, APPLE 1-2, WOODEN_AXE 1-1
            chests/stronghold_corridor: ENDER_PEARL 1-1, DIAMOND 1-3, IRON_INGOT 1-5, BREAD 1-3, IRON_SWORD 0-1
            chests/stronghold_library: BOOK 1-3, PAPER 2-7, MAP 0-1, COMPASS 0-1, ENCHANTED_BOOK 1-1
            chests/underwater_ruin_small: COAL 1-4, STONE_AXE 0-1, ROTTEN_FLESH 0-1, EMERALD 0-1, WHEAT 2-3
            chests/woodland_mansion: LEAD 0-1, GOLDEN_APPLE 0-1, MUSIC_DISC_13 0-1, IRON_INGOT 1-4, DIAMOND_CHESTPLATE 0-1, ENCHANTED_BOOK 0-1
            chests/village/village_armorer: IRON_INGOT 1-3, BREAD 1-4, IRON_HELMET 0-1, EMERALD 0-1
            chests/village/village_toolsmith: DIAMOND 0-3, IRON_INGOT 1-5, IRON_PICKAXE 0-1, COAL 1-3, STICK 1-3
            chests/village/village_weaponsmith: DIAMOND 0-3, IRON_INGOT 1-5, IRON_SWORD 0-1, IRON_CHESTPLATE 0-1, BREAD 1-3, OAK_SAPLING 3-7
            gameplay/fishing: COD 0-1, SALMON 0-1, TROPICAL_FISH 0-1, PUFFERFISH 0-1
            gameplay/fishing/fish: COD 1-1, SALMON 0-1, PUFFERFISH 0-1
            gameplay/fishing/junk: LILY_PAD 0-1, BOWL 0-1, LEATHER 0-1, STRING 0-1, ROTTEN_FLESH 0-1
            gameplay/fishing/treasure: NAME_TAG 0-1, SADDLE 0-1, NAUTILUS_SHELL 0-1, BOW 0-1, ENCHANTED_BOOK 0-1
            gameplay/cat_morning_gift: RABBIT_HIDE 0-1, STRING 0-1, FEATHER 0-1, ROTTEN_FLESH 0-1, PHANTOM_MEMBRANE 0-1
            gameplay/hero_of_the_village/armorer_gift: IRON_HELMET 0-1, IRON_CHESTPLATE 0-1, IRON_LEGGINGS 0-1, IRON_BOOTS 0-1
            gameplay/piglin_bartering: ENDER_PEARL 0-4, OBSIDIAN 0-1, GRAVEL 0-16, LEATHER 0-4, STRING 0-9
            entities/zombie: ROTTEN_FLESH 0-2, IRON_INGOT 0-1, CARROT 0-1, POTATO 0-1
            entities/skeleton: ARROW 0-2, BONE 0-2, BOW 0-1
            entities/creeper: GUNPOWDER 0-2, MUSIC_DISC_13 0-1
            entities/spider: STRING 0-2, SPIDER_EYE 0-1
            entities/enderman: ENDER_PEARL 0-1
            entities/blaze: BLAZE_ROD 0-1
            entities/witch: GLOWSTONE_DUST 0-2, REDSTONE 0-2, SUGAR 0-2, STICK 0-2, GUNPOWDER 0-2
            entities/cow: LEATHER 0-2, BEEF 1-3
            entities/chicken: FEATHER 0-2, CHICKEN 1-1
            entities/pig: PORKCHOP 1-3
            entities/sheep: WHITE_WOOL 1-1, MUTTON 1-2
            """;
    private static final String[] BOOK_ENCHANTS = {"sharpness", "protection", "efficiency", "unbreaking", "mending", "looting"};
    private static final Map<NamespacedKey, LootTable> TABLES = new HashMap<>();

    static {
        for (String line : SPEC.strip().split("\n")) {
            String[] kv = line.split(":", 2);
            List<Entry> entries = new ArrayList<>();
            for (String e : kv[1].split(",")) {
                String[] p = e.trim().split("[ -]");
                entries.add(new Entry(Material.valueOf(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            }
            NamespacedKey key = NamespacedKey.minecraft(kv[0].trim());
            TABLES.put(key, new Table(key, entries));
        }
        for (LootTables t : LootTables.values()) {
            if (!TABLES.containsKey(t.getKey())) throw new IllegalStateException("No stand-in loot for " + t.getKey());
        }
    }

    private StandInLoot() {
    }

    /** The table for a key of the LootTables enum, else null. */
    public static LootTable get(NamespacedKey key) {
        return TABLES.get(key);
    }

    private record Entry(Material material, int min, int max) {
    }

    private record Table(NamespacedKey getKey, List<Entry> entries) implements LootTable {
        @Override
        public void fillInventory(Inventory inventory, Random random, LootContext context) {
            String path = getKey.getKey();
            if (path.startsWith("gameplay/fishing")) throw new IllegalArgumentException("Missing required parameters: [<parameter minecraft:tool>]");
            boolean needsEntity = path.startsWith("entities/") || path.startsWith("gameplay/hero_of_the_village/")
                    || path.equals("gameplay/cat_morning_gift") || path.equals("gameplay/piglin_bartering");
            if (needsEntity && (context == null || context.getLootedEntity() == null)) {
                throw new IllegalArgumentException("Missing required parameters: [<parameter minecraft:this_entity>]");
            }
            List<Integer> empty = new ArrayList<>();
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack in = inventory.getItem(i);
                if (in == null || in.isEmpty()) empty.add(i);
            }
            Collections.shuffle(empty, random);
            for (Entry e : entries) {
                // Every entry is rolled once with a uniform amount. For example, 4-8 gives 4 to 8.
                // Vanilla tables instead draw weighted entries from pools, with roll counts and
                // conditions.
                int amount = e.min + random.nextInt(e.max - e.min + 1);
                if (amount <= 0 || empty.isEmpty()) continue;
                ItemStack item = new ItemStack(e.material, amount);
                if (e.material == Material.ENCHANTED_BOOK) {
                    // Books get one random enchantment at level 1 to 3, regardless of that
                    // enchantment's maximum level, unlike vanilla's enchant_randomly, which keeps
                    // levels within range.
                    item.editMeta(m -> ((EnchantmentStorageMeta) m).addStoredEnchant(
                            Enchantment.getByKey(NamespacedKey.minecraft(BOOK_ENCHANTS[random.nextInt(BOOK_ENCHANTS.length)])),
                            1 + random.nextInt(3), true));
                }
                // Each stack goes whole into one random empty slot, and entries rolled after the
                // empty slots run out are dropped, whereas vanilla also splits stacks across free
                // slots.
                inventory.setItem(empty.remove(empty.size() - 1), item);
            }
        }
    }
}
