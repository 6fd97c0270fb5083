/*
 * Boots the plugin once and checks the startup log, the registered command and the defaults
 * written to config.yml. It then lands a crate and stops the server. Afterwards no non-player
 * entity may remain, and both crates.json and autodrops.yml must exist.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {

    @Test
    void startWritesDefaultsAndStopSaves() throws Exception {
        SupplyCrates plugin = start();
        String out = server.output();
        assertTrue(out.contains("(v1.0.0)"), out);
        assertTrue(out.contains("ᴄᴜʀʀᴇɴᴛ ᴍᴏᴅᴇ: CHEST"), out);
        assertTrue(out.contains("ᴅɪꜱᴄᴏʀᴅ ᴍᴏᴅᴇ: DISCORDSRV"), out);
        assertNotNull(plugin.getCommand("supplycrates").getExecutor());

        Path folder = dir.resolve("plugins/SupplyCrates");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(folder.resolve("config.yml").toFile());
        assertEquals(60, config.getInt("global-drop-time"));
        assertEquals(350.0, config.getDouble("plane-drop.fly-distance"));
        assertEquals("global", config.getString("discord.discordsrv.channel"));

        // A crate on the ground leaves none of its entities behind once the plugin is disabled.
        run("join Steve", "as Steve sc drop 0", "click Steve 11", "click Steve 22", "wait 200");
        World world = Bukkit.getWorld("world");
        // More than Steve alone proves the landed crate's entities exist, so the empty list after
        // stopping shows that disabling removed them.
        assertTrue(world.getEntities().size() > 1);
        // Stopping disables the plugin, which is where entities are cleared and data files saved.
        server.stop();
        assertEquals(List.of(), world.getEntities().stream().filter(e -> !(e instanceof Player)).toList());
        assertTrue(Files.exists(folder.resolve("crates.json")));
        assertTrue(Files.exists(folder.resolve("autodrops.yml")));
    }
}
