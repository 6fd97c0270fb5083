/*
 * Tests sc set and the console features that depend on config.yml. Each setting is checked by the
 * kind of value it takes, saved to config.yml and applied at once to a crate that already exists.
 * An older config.yml gets the defaults it lacks. Tab completion offers subcommands, setting
 * names, values, players, loot tables and autodrop names, and the update check reports a newer
 * version, an up-to-date one or a failure.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest extends ServerTest {

    /**
     * Reads config.yml from disk on every call, so the assertions see what was saved rather than
     * the plugin's values in memory.
     */
    YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/SupplyCrates/config.yml").toFile());
    }

    @Test
    void setSavesAndTakesEffect() throws Exception {
        start();
        run(PersistenceTest.DROP);
        Files.writeString(dir.resolve("plugins/SupplyCrates/Box.bdengine"), PersistenceTest.BOX);
        // Turning both off takes effect on the crate already dropped: its beacon glass and its
        // hologram are gone.
        String out = run("sc set beacon-enabled false", "sc set holograms-enabled false", "entities");
        assertFalse(out.contains("light_blue_stained_glass") || out.contains("TEXT_DISPLAY"), out);
        // With right-click-to-open false the hologram reads Shift to Open; Nope.bdengine does not
        // exist, yet its name is still saved, as a later check shows.
        out = run("sc set beacon-enabled true", "sc set holograms-enabled true", "sc set right-click-to-open false",
                "sc set crate-model-file Box.bdengine", "sc set plane-drop.model-file Nope.bdengine",
                "sc set beacon-enabled yes", "sc set nosuch 1", "entities");
        assertTrue(out.contains("Loaded model 'Box' from Box.bdengine"), out);
        assertTrue(out.contains("Could not find model file (neither in plugin folder nor embedded): Nope.bdengine"));
        assertTrue(out.contains("ɪɴᴠᴀʟɪᴅ ᴠᴀʟᴜᴇ ꜰᴏʀ beacon-enabled: yes"), out);
        assertTrue(out.contains("ᴜɴᴋɴᴏᴡɴ ꜱᴇᴛᴛɪɴɢ: nosuch"), out);
        assertEquals(3, out.split("light_blue_stained_glass").length - 1, out);
        assertTrue(out.contains("TEXT_DISPLAY 0.5 66.7 0.5 tags=[supplycrates:supply_crate_entity] \"Shift to Open\""));
        YamlConfiguration config = config();
        assertTrue(config.getBoolean("beacon-enabled"));
        assertFalse(config.getBoolean("right-click-to-open"));
        assertEquals("Box.bdengine", config.getString("crate-model-file"));
        assertEquals("Nope.bdengine", config.getString("plane-drop.model-file"));
        // An unknown setting name is not written to config.yml.
        assertFalse(config.contains("nosuch"));
    }

    /** Each kind of value is parsed before its setter runs; a refused one leaves config.yml alone. */
    @Test
    void valuesAreCheckedByKind() {
        start();
        // Four of these are refused values (an offset of only two numbers, 2.5 for the
        // whole-number open-time, the mode cube and the colour red), and despawn-time is given no
        // value at all; the last three are accepted.
        String out = run("sc set crate-model-offset 1 2", "sc set open-time 2.5", "sc set mode cube",
                "sc set smoke-color red", "sc set despawn-time", "sc set crate-model-offset 1 -2 3.5",
                "sc set smoke-color 12ab34", "sc set plane-drop.scale 1.5");
        assertEquals(4, out.split("ɪɴᴠᴀʟɪᴅ ᴠᴀʟᴜᴇ").length - 1, out);
        assertTrue(out.contains("ᴍɪꜱꜱɪɴɢ ᴀʀɢᴜᴍᴇɴᴛ!"), out);
        YamlConfiguration config = config();
        // The refused values left the defaults in place: open-time 30 and mode chest.
        assertEquals(30, config.getInt("open-time"));
        assertEquals("chest", config.getString("mode"));
        assertEquals(-2.0, config.getDouble("crate-model-offset.y"));
        assertEquals(3.5, config.getDouble("crate-model-offset.z"));
        assertEquals("12ab34", config.getString("smoke-color"));
        assertEquals(1.5, config.getDouble("plane-drop.scale"));
    }

    /** An older config.yml without open-time takes the default 30 s that loading writes into it. */
    @Test
    void olderConfigTakesTheDefaults() throws Exception {
        // A config.yml that holds only mode: chest, written before the first start.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/SupplyCrates")).resolve("config.yml"), "mode: chest\n");
        start();
        run(PersistenceTest.DROP);
        // 105 ticks is 5.25 s, far short of the 30 s default open-time, so the block is still a
        // chest.
        assertTrue(run("rightclick Steve 0 64 0", "wait 105", "block 0 64 0").contains("CHEST"));
        assertEquals(30, config().getInt("open-time"));
    }

    @Test
    void tabCompletes() throws Exception {
        start();
        Files.writeString(dir.resolve("plugins/SupplyCrates/custom_drops.yml"), "Rare: {}\n");
        run("sc reload", "join Steve", "as Steve sc autodrop create north 600 minecraft:chests/simple_dungeon");
        String out = run("tab console sc re", "tab console sc set plane-drop.f", "tab console sc set mode ",
                "tab Steve sc give St", "tab console sc fill minecraft:chests/si", "tab console sc give Steve 9 r",
                "tab console sc autodrop remove ", "tab console sc set nosuch ");
        // Each tab line prints the candidates joined by a comma and a space; the unknown setting
        // nosuch gets an empty list, and the trailing empty string matches the output's final line
        // break.
        assertEquals(String.join("\n", "[tab] removeall, reload", "[tab] plane-drop.fly-speed, plane-drop.fly-distance",
                "[tab] chest, barrel, model", "[tab] Steve", "[tab] minecraft:chests/simple_dungeon", "[tab] rare",
                "[tab] north", "[tab] ", ""), out);
    }

    /** The web stand-in answers the update url with the given latest version. */
    @Test
    void updateCheckTellsNewerOrUpToDate() throws Exception {
        // Asking for port 0 and then reading webPort gives the port actually in use, which is then
        // written into update-checker.url.
        start("--web", "0");
        String port = String.valueOf(server.webPort());
        File file = dir.resolve("plugins/SupplyCrates/config.yml").toFile();
        YamlConfiguration config = config();
        config.set("update-checker.url", "http://127.0.0.1:" + port + "/latest");
        config.save(file);
        // 1.0.10 is reported as newer than the running 1.0.0.
        restart("--web", port, "--latest-version", "1.0.10");
        assertTrue(await("A new version is available: 1.0.10 (running 1.0.0)"));
        // 1.0 counts as up to date against 1.0.0.
        restart("--web", port, "--latest-version", "1.0");
        assertTrue(await("SupplyCrates is up to date (1.0.0)"));
        // Without the web options, the check ends in the could-not-check message.
        restart();
        assertTrue(await("[SupplyCrates] Could not check for updates"));
    }

    /**
     * The update message can arrive after restart returns, so this polls every 25 ms for up to 200
     * tries, about 5 s, and then checks once more.
     */
    boolean await(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !server.output().contains(text); i++) {
            Thread.sleep(25);
        }
        return server.output().contains(text);
    }
}
