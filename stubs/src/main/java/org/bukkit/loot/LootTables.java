// Stand-in for Paper's org.bukkit.loot.LootTables: a set of real vanilla keys from the chests, gameplay and entities groups.
package org.bukkit.loot;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Maps each constant to its minecraft-namespace key, covering only part of Bukkit's list and
 * without its getLootTable method.
 */
public enum LootTables implements Keyed {
    ABANDONED_MINESHAFT("chests/abandoned_mineshaft"), ANCIENT_CITY("chests/ancient_city"),
    BASTION_TREASURE("chests/bastion_treasure"), BURIED_TREASURE("chests/buried_treasure"),
    DESERT_PYRAMID("chests/desert_pyramid"), END_CITY_TREASURE("chests/end_city_treasure"),
    IGLOO_CHEST("chests/igloo_chest"), JUNGLE_TEMPLE("chests/jungle_temple"), NETHER_BRIDGE("chests/nether_bridge"),
    PILLAGER_OUTPOST("chests/pillager_outpost"), RUINED_PORTAL("chests/ruined_portal"),
    SHIPWRECK_SUPPLY("chests/shipwreck_supply"), SHIPWRECK_TREASURE("chests/shipwreck_treasure"),
    SIMPLE_DUNGEON("chests/simple_dungeon"), SPAWN_BONUS_CHEST("chests/spawn_bonus_chest"),
    STRONGHOLD_CORRIDOR("chests/stronghold_corridor"), STRONGHOLD_LIBRARY("chests/stronghold_library"),
    UNDERWATER_RUIN_SMALL("chests/underwater_ruin_small"), WOODLAND_MANSION("chests/woodland_mansion"),
    VILLAGE_ARMORER("chests/village/village_armorer"), VILLAGE_TOOLSMITH("chests/village/village_toolsmith"),
    VILLAGE_WEAPONSMITH("chests/village/village_weaponsmith"),
    FISHING("gameplay/fishing"), FISHING_FISH("gameplay/fishing/fish"), FISHING_JUNK("gameplay/fishing/junk"),
    FISHING_TREASURE("gameplay/fishing/treasure"), CAT_MORNING_GIFT("gameplay/cat_morning_gift"),
    ARMORER_GIFT("gameplay/hero_of_the_village/armorer_gift"), PIGLIN_BARTERING("gameplay/piglin_bartering"),
    ZOMBIE("entities/zombie"), SKELETON("entities/skeleton"), CREEPER("entities/creeper"), SPIDER("entities/spider"),
    ENDERMAN("entities/enderman"), BLAZE("entities/blaze"), WITCH("entities/witch"), COW("entities/cow"),
    CHICKEN("entities/chicken"), PIG("entities/pig"), SHEEP("entities/sheep");

    private final NamespacedKey key;

    LootTables(String path) {
        this.key = NamespacedKey.minecraft(path);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
