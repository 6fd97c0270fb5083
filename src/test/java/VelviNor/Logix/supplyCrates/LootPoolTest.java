/*
 * Tests where crate loot comes from: FillLoot table files, vanilla tables, custom pools in
 * custom_drops.yml and the in-game pool editor, and the fallback loot when none yields anything.
 * FillLoot tables go into a folder relative to the working directory, not the per-test dir, so
 * removeTables deletes them after every test. open() stands Steve two blocks west of a crate at x
 * 64 0, opens it, and returns only the item lines at that x, trimmed to the item text.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LootPoolTest extends ServerTest {

    /** FillLoot's tables, relative to the working folder (target/). */
    static final Path TABLES = Path.of("plugins/FillLoot/tables");
    /**
     * Every table name a test writes must be listed here, or its file stays behind for later
     * tests.
     */
    static final List<String> NAMES = List.of("g2boss", "g2relic", "g2book");
    /**
     * The item lines a crate gives when its table yields nothing, in the order open() returns
     * them.
     */
    static final String FALLBACK = "DIAMOND x3\nGOLDEN_APPLE x5\nNETHERITE_INGOT x1";

    void table(String name, String entries) throws IOException {
        Files.createDirectories(TABLES);
        // One roll per open, so a table gives one entry each time.
        Files.writeString(TABLES.resolve(name + ".yml"), "min-rolls: 1\nmax-rolls: 1\nentries:\n" + entries);
    }

    @AfterEach
    void removeTables() throws IOException {
        for (String name : NAMES)
            Files.deleteIfExists(TABLES.resolve(name + ".yml"));
    }

    /** Opens the crate at x 64 0 (open time 0) and returns the items it dropped, one a line. */
    String open(int x) {
        // The leading space in " ITEM 5." keeps x 15 from matching x 5. The 8 skips the length of
        // "tags=[] ".
        return run("tp Steve " + (x - 2) + " 64 0", "rightclick Steve " + x + " 64 0", "wait 5", "entities").lines()
                .filter(l -> l.contains(" ITEM " + x + ".")).map(l -> l.substring(l.indexOf("tags=[] ") + 8))
                .collect(Collectors.joining("\n"));
    }

    @Test
    void fillLootTableDropsItsItems() throws IOException {
        // The meta mixes JSON objects with JSON held in strings, in both the name and the lore,
        // and both forms come out decoded. The true flag in custom_data reads back as 1.
        table("g2boss", """
                  sword:
                    material: diamond_sword
                    meta: '{"minecraft:custom_name":"{\\"text\\":\\"Boss Blade\\"}","minecraft:lore":["{\\"text\\":\\"Sharp\\"}",{"text":"Old"}],
                      "minecraft:enchantments":{"levels":{"minecraft:sharpness":7}},
                      "minecraft:custom_data":{"PublicBukkitValues":{"boss:tier":5,"boss:weight":2.5,"boss:name":"x","boss:flag":true}},
                      "minecraft:attribute_modifiers":[{"type":"minecraft:attack_damage","amount":4.0,"slot":"hand"}]}'
                """);
        start("--stand-ins", "FillLoot");
        String menu = run("join Steve", "sc set open-time 0", "as Steve sc drop 0 0 5 64 0", "click Steve 15", "inv Steve");
        // The table's slot is found by pattern, since its position in the menu is not fixed.
        Matcher slot = Pattern.compile("(\\d+): CHEST x1 name=\"g2boss\" lore=\\[\"fillloot:g2boss\"]").matcher(menu);
        assertTrue(slot.find(), menu);
        run("click Steve " + slot.group(1), "wait 300");
        assertEquals("DIAMOND_SWORD x1 name=\"Boss Blade\" lore=[\"Sharp\",\"Old\"] attributes=[GENERIC_ATTACK_DAMAGE"
                + " ADD_NUMBER 4.0 HAND] enchants={\"minecraft:sharpness\":7}"
                + " data={boss:tier=5, boss:weight=2.5, boss:name=x, boss:flag=1}", open(5));
    }

    @Test
    void lootComesFromTheCrateTable() throws IOException {
        // The float 12.7 becomes model=12. The unknown enchantment and attribute are dropped, and
        // add_multiplied_base shows as ADD_SCALAR.
        table("g2relic", """
                  relic:
                    material: golden_sword
                    meta: '{"minecraft:custom_name":{"text":"Relic"},"minecraft:custom_model_data":{"floats":[12.7]},
                      "minecraft:unbreakable":{},"minecraft:enchantments":"{\\"levels\\":{\\"minecraft:unbreaking\\":9,\\"minecraft:nope\\":1}}",
                      "minecraft:attribute_modifiers":{"modifiers":[{"type":"armor","amount":0.5,"operation":"add_multiplied_base",
                      "slot":"any"},{"type":"nope","amount":1}]}}'
                """);
        // The unknown material and the zero-chance bread never drop, so only the book remains.
        table("g2book", """
                  junk: {material: no_such_item}
                  bread: {material: bread, chance: 0}
                  book: {material: enchanted_book, meta: '{"minecraft:stored_enchantments":{"levels":{"minecraft:mending":1}}}'}
                """);
        // crates.json is written before start, so eight crates already stand at x 5, 10, … 40 when
        // the plugin loads.
        Path data = Files.createDirectories(dir.resolve("plugins/SupplyCrates"));
        StringBuilder crates = new StringBuilder();
        String[] loot = {"fillloot:g2relic", "fillloot:g2book", "minecraft:chests/spawn_bonus_chest", "supplycrates:custom_rare",
                "fillloot:g2none", "minecraft:nope", "minecraft:gameplay/fishing", null};
        // i = 0 opens the array at x 5. A null entry is appended unquoted, giving JSON null for
        // the crate at x 40.
        for (int i = 0; i < loot.length; i++)
            crates.append(i == 0 ? "[" : ",").append("{\"world\":\"world\",\"x\":").append(5 * i + 5)
                    .append(",\"y\":64,\"z\":0,\"lootTable\":").append(loot[i] == null ? null : '"' + loot[i] + '"').append('}');
        Files.writeString(data.resolve("crates.json"), crates + "]");
        start("--stand-ins", "FillLoot");
        // A pool entry without a chance always drops; one that does not decode is left out.
        String gold = Base64.getEncoder().encodeToString(new ItemStack(Material.GOLD_INGOT, 2).serializeAsBytes());
        // Pool Rare holds two gold ingots as entry a and an undecodable '%%' as b. The reload
        // picks the file up.
        Files.writeString(data.resolve("custom_drops.yml"), "Rare:\n  a: {item: '" + gold + "'}\n  b: {item: '%%', chance: 50}\n");
        run("join Steve", "sc set open-time 0", "sc reload", "wait 1");

        assertEquals("GOLDEN_SWORD x1 name=\"Relic\" model=12 unbreakable=true attributes=[GENERIC_ARMOR ADD_SCALAR 0.5]"
                + " enchants={\"minecraft:unbreaking\":9}", open(5));
        assertEquals("ENCHANTED_BOOK x1 stored={\"minecraft:mending\":1}", open(10));
        // The bonus chest's counts vary, so only the sorted item names are compared.
        assertEquals("APPLE OAK_LOG OAK_PLANKS STICK WOODEN_AXE", open(15).lines().map(l -> l.split(" ")[0]).sorted()
                .collect(Collectors.joining(" ")));
        assertEquals("GOLD_INGOT x2", open(20));
        // No FillLoot file, an unknown table, a table that fails, and no table at all: the fallback loot.
        for (int x = 25; x <= 40; x += 5)
            assertEquals(FALLBACK, open(x), "crate at " + x);
    }

    @Test
    void customPoolMadeInTheMenu() throws IOException {
        start();
        // Steve holds 4 diamonds, a flare gun and a stick. Slot 13 opens custom pools, 49 starts a
        // new one, "!!!" is refused, and Ores is accepted.
        String out = run("join Steve", "give Steve DIAMOND 4", "sc give Steve 1", "give Steve STICK", "sc set open-time 0",
                "as Steve sc drop 0 0 5 64 0", "click Steve 13", "click Steve 49", "chat Steve !!!", "chat Steve Ores", "wait 6",
                // into the editor from the hotbar (raw slots 81-83), then close to save
                "click Steve 0 right", "wait 6", "click Steve 81 shift-left", "click Steve 82 shift-left",
                "click Steve 83 shift-left", "close Steve", "wait 6", "click Steve 0 right", "wait 6",
                // the flare gun's chance, then the stick (slot 1 once the flare gun went last) removed
                "click Steve 1 left", "chat Steve 150", "chat Steve 0", "wait 6", "click Steve 1 right", "close Steve", "wait 6",
                // a name already taken, in any letter case, is refused
                "click Steve 49", "chat Steve ores", "chat Steve Tools", "wait 6", "click Steve 0 left", "wait 300");
        assertTrue(out.contains("[-> Steve] Invalid name. Please use only letters and numbers."), out);
        assertTrue(out.contains("[-> Steve] A pool with that name already exists."), out);
        assertTrue(out.contains("[-> Steve] ɪɴᴠᴀʟɪᴅ ɪɴᴘᴜᴛ. ᴘʟᴇᴀꜱᴇ ᴇɴᴛᴇʀ ᴀ ᴘᴇʀᴄᴇɴᴛᴀɢᴇ (0-100)."), out);
        // The flare gun's chance ended at 0 and the stick was removed, so only the diamonds drop.
        assertEquals("DIAMOND x4", open(5));

        // After a restart the pool still loads, with its chances and order.
        restart();
        out = run("join Steve", "sc reload", "as Steve sc drop", "click Steve 13", "wait 6", "click Steve 0 right", "wait 6",
                "inv Steve");
        assertTrue(out.contains("[inv Steve] 0: DIAMOND x4 lore=[\"\",\"Drop Chance: 100.0%\""), out);
        // The flare gun keeps its own lore, and only the editor's lines follow it.
        assertTrue(out.contains("[inv Steve] 1: CARROT_ON_A_STICK x1 name=\"ꜰʟᴀʀᴇ ɢᴜɴ\" lore=[\"Right-click to fire a supply"
                + " signal!\",\"\",\"• ᴅʀᴏᴘ ᴛɪᴍᴇ: 1ꜱ\",\"• ʟᴏᴏᴛ ᴘᴏᴏʟ: Default\",\"\",\"Drop Chance: 0.0%\",\"• Left-Click to Edit"
                + " Chance\",\"• Right-Click to Remove\"]"), out);
        // Nothing after the flare gun, so the stick's removal was saved.
        assertFalse(out.contains("[inv Steve] 2:"), out);
        Path pools = dir.resolve("plugins/SupplyCrates/custom_drops.yml");
        run("close Steve", "wait 6", "click Steve 0 shift-left");
        assertFalse(Files.readString(pools).contains("Ores"));
        // A pool that the file holds in two letter cases is deleted in both.
        Files.writeString(pools, "ORES: {}\nOres: {}\n");
        run("sc reload", "as Steve sc drop", "click Steve 13", "wait 6", "click Steve 0 shift-left");
        assertFalse(Files.readString(pools).toLowerCase().contains("ores"));
    }
}
