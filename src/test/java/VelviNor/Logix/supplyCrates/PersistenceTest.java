/*
 * Tests that crates outlive reloads and restarts. sc reload reads config.yml, the model file,
 * custom_drops.yml and autodrops.yml again. A saved crate comes back after a restart with its
 * block, beacon and hologram. Tagged entities are removed when their chunk loads, and crates.json
 * keeps loot tables but drops crates whose world no longer exists. Most tests first run DROP, so a
 * crate sits at 0 64 0.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class PersistenceTest extends ServerTest {

    /** Steve drops a crate of the first vanilla table (abandoned mineshaft) that lands at 0 64 0. */
    static final String[] DROP = { "join Steve", "as Steve sc drop 0", "click Steve 11", "click Steve 9", "wait 300" };
    /**
     * A one-part model file in plain JSON: a gold block display with an identity transform.
     */
    static final String BOX = "[{\"name\": \"Box\", \"children\": [{\"name\": \"minecraft:gold_block\", "
            + "\"isBlockDisplay\": true, \"transforms\": [1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1]}]}]";

    Path file(String name) {
        return dir.resolve("plugins/SupplyCrates/" + name);
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        start();
        run(DROP);
        // config.yml is edited on disk after the first start has written it, so only sc reload can
        // bring these changes in.
        Files.writeString(file("config.yml"), Files.readString(file("config.yml"))
                .replace("holograms-enabled: true", "holograms-enabled: false")
                .replace("crate-model-file: Loot Barrel.bdengine", "crate-model-file: Box.bdengine"));
        Files.writeString(file("Box.bdengine"), BOX);
        Files.writeString(file("custom_drops.yml"), "Rare: {}\n");
        Files.writeString(file("autodrops.yml"), "drops:\n  east:\n    interval: 3600\n    world: world\n"
                + "    x: 40.0\n    y: 64.0\n    z: 0.0\n    loot-table: minecraft:chests/simple_dungeon\n");
        // tab console sc fill r checks that the Rare entry of custom_drops.yml is offered in lower
        // case, as rare.
        String out = run("sc reload", "entities", "sc autodrop list", "tab console sc fill r");
        assertTrue(out.contains("Loaded model 'Box' from Box.bdengine"), out);
        // No TEXT_DISPLAY remains, so the dropped crate lost its hologram once holograms-enabled
        // became false.
        assertFalse(out.contains("TEXT_DISPLAY"), out);
        // Coordinates from autodrops.yml are listed as whole numbers, so 40.0 64.0 0.0 shows as
        // (40, 64, 0).
        assertTrue(out.contains("east world (40, 64, 0) ᴇᴠᴇʀʏ 3600ꜱ minecraft:chests/simple_dungeon"), out);
        assertTrue(out.contains("[tab] rare"), out);
    }

    @Test
    void cratesSurviveRestart() {
        start();
        run(DROP);
        restart();
        World world = Bukkit.getWorld("world");
        // Just after the restart the chunk under the saved crate is force-loaded; the last check
        // shows it is released once Alex has opened the crate and its loot has dropped.
        assertTrue(world.getChunkAt(0, 0).isForceLoaded());
        String out = run("wait 1", "block 0 64 0", "entities", "join Alex", "rightclick Alex 0 64 0", "wait 700",
                "entities");
        assertTrue(out.contains("[block 0 64 0] CHEST locked=Locked"), out);
        assertTrue(out.contains("light_blue_stained_glass") && out.contains("\"Right-click to Open\""), out);
        assertTrue(out.contains("ITEM") && out.contains("RAIL x"), out);
        assertFalse(world.getChunkAt(0, 0).isForceLoaded());
    }

    @Test
    void orphansAreRemovedWhenTheirChunkLoads() {
        SupplyCrates plugin = start();
        run(DROP);
        World world = Bukkit.getWorld("world");
        NamespacedKey tag = new NamespacedKey(plugin, "supply_crate_entity");
        world.spawn(new Location(world, 5.5, 64, 5.5), TextDisplay.class,
                d -> d.getPersistentDataContainer().set(tag, PersistentDataType.BYTE, (byte) 1));
        // A tagged collider placed right above the live crate; the cleanup still removes it.
        world.spawn(new Location(world, 0.5, 67, 0.5), Interaction.class, i -> i.getPersistentDataContainer()
                .set(new NamespacedKey(plugin, "supply_crate_collider"), PersistentDataType.BYTE, (byte) 1));
        // An untagged display, which must survive the cleanup.
        world.spawn(new Location(world, 6.5, 64, 6.5), TextDisplay.class, d -> d.text(Component.text("sign")));
        String out = run("chunkload 0 0", "entities");
        // After chunkload four tag mentions remain, the crate's hologram at y 66.7 and the
        // untagged sign stay, and no Interaction is left.
        assertEquals(4, out.split("supplycrates:supply_crate").length - 1, out);
        assertTrue(out.contains("66.7") && out.contains("\"sign\"") && !out.contains("INTERACTION"), out);
    }

    /** Crates of a world that is gone are skipped, and dropped from the file at the next save. */
    @Test
    void storageKeepsLootTablesAndSkipsMissingWorlds() throws Exception {
        // file("") is the plugin folder itself; it is created so that crates.json is already there
        // when the first start loads it.
        Files.createDirectories(file(""));
        Files.writeString(file("crates.json"), "[{\"world\":\"world\",\"x\":2,\"y\":64,\"z\":2,\"lootTable\":"
                + "\"supplycrates:custom_rare\"},{\"world\":\"gone\",\"x\":1,\"y\":64,\"z\":1},"
                + "{\"world\":\"world\",\"x\":4,\"y\":64,\"z\":4}]");
        start();
        String out = run("wait 1", "block 2 64 2", "block 4 64 4");
        assertTrue(out.contains("CHEST") && !out.contains("AIR"), out);
        // Stopping the server saves crates.json again, and the reads below check what was written.
        server.stop();
        String json = Files.readString(file("crates.json"));
        // Coordinates come back as doubles (2 becomes 2.0), and the crate at 4 64 4, which had no
        // loot table, is written without that key.
        assertTrue(json.contains("\"x\":2.0,\"y\":64.0,\"z\":2.0,\"lootTable\":\"supplycrates:custom_rare\"}"), json);
        assertTrue(json.contains("\"x\":4.0,\"y\":64.0,\"z\":4.0}") && !json.contains("gone"), json);
    }
}
