package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.*;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class FlareTest extends ServerTest {

    static List<Entity> all(Class<?> type) {
        return Bukkit.getWorld("world").getEntities().stream().filter(type::isInstance).toList();
    }

    /** Horizontal distance from a crate's hologram (above its block centre) to a spot. */
    static double off(Entity hologram, Location at) {
        return Math.hypot(hologram.getLocation().getX() - at.getX(), hologram.getLocation().getZ() - at.getZ());
    }

    @Test
    void flareGunFromMenuCallsCrateWithinRadius() {
        start();
        String out = run("join Steve", "as Steve sc signal 2 3", "click Steve 11", "click Steve 22", "hand Steve",
                "sc give Nobody 5", "sc give Steve x");
        assertTrue(out.contains("ᴅʀᴏᴘ ᴛɪᴍᴇ: 2ꜱ\",\"• ʟᴏᴏᴛ ᴘᴏᴏʟ: chests/simple_dungeon\",\"• ʀᴀᴅɪᴜꜱ: 3 ʙʟᴏᴄᴋꜱ"), out);
        assertTrue(out.contains("ᴘʟᴀʏᴇʀ ɴᴏᴛ ꜰᴏᴜɴᴅ: Nobody") && out.contains("ɴᴏᴛ ᴀ ɴᴜᴍʙᴇʀ: x"), out);
        // A left click, in the air or on a block, fires nothing.
        assertTrue(run("leftclick Steve", "leftclick Steve 0 63 3", "hand Steve").contains("[hand Steve] CARROT_ON_A_STICK"));

        // Fired; a second flare in hand in the same tick is held back by the rate limit, not 10 ticks later.
        out = run("tp Steve 0.5 64 0.5 90 20", "rightclick Steve", "sc give Steve 1", "rightclick Steve", "hand Steve",
                "tp Steve 0.5 64 0.5 -90 20", "wait 10", "rightclick Steve", "hand Steve", "wait 15");
        assertTrue(out.contains("[hand Steve] CARROT_ON_A_STICK") && out.contains("[hand Steve] empty"), out);
        List<Entity> markers = all(Item.class);
        assertEquals(2, markers.size());
        assertTrue(run("wait 20").contains("ᴅʀᴏᴘᴘɪɴɢ ɪɴ 0ꜱ"));
        server.tick(400);
        assertTrue(all(Item.class).isEmpty());
        List<Entity> crates = all(TextDisplay.class);
        assertEquals(2, crates.size());
        // The radius-0 flare's crate stands on its marker's block, the radius-3 one within 3 blocks of its own.
        Location first = markers.get(0).getLocation(), second = markers.get(1).getLocation().getBlock().getLocation()
                .add(0.5, 0, 0.5);
        Entity exact = crates.stream().filter(c -> off(c, second) < 0.01).findFirst().orElseThrow();
        Location near = crates.get(crates.get(0) == exact ? 1 : 0).getLocation();
        assertTrue(Math.abs(near.getX() - first.getX()) <= 3.5 && Math.abs(near.getZ() - first.getZ()) <= 3.5);
        assertEquals(66.7, near.getY(), 1e-6);

        // A flare fired in world_old, a day ahead in game time, does not hold back the next one here.
        assertFalse(run("sc give Steve 1", "tp Steve world_old 0.5 64 0.5", "rightclick Steve", "hand Steve",
                "sc give Steve 1", "tp Steve 0.5 64 0.5", "rightclick Steve", "hand Steve").contains("CARROT"));
    }

    @Test
    void planeFliesOverTargetAndReleasesCrate() {
        start();
        run("join Steve", "sc set plane-drop.enabled true", "sc give Steve 1 minecraft:chests/simple_dungeon",
                "tp Steve 0.5 64 0.5 0 20", "rightclick Steve", "wait 15");
        Location target = all(Item.class).get(0).getLocation();
        double closest = 99;
        for (int i = 0; i < 150; i++) {
            server.tick(1);
            for (Entity e : all(BlockDisplay.class))
                if (((BlockDisplay) e).getBlock().getAsString().contains("gray_concrete")) {
                    Vector3f t = ((BlockDisplay) e).getTransformation().getTranslation();
                    Location at = e.getLocation().add(t.x, t.y, t.z);
                    assertTrue(at.getY() > target.getY() + 25, "plane flies " + at.getY());
                    closest = Math.min(closest, Math.hypot(at.getX() - target.getX(), at.getZ() - target.getZ()));
                }
        }
        assertTrue(closest < 2, "closest " + closest);
        server.tick(300);
        assertEquals(0, all(BlockDisplay.class).stream().filter(e -> e.getLocation().getY() > 80).count());
        List<Entity> crates = all(TextDisplay.class);
        assertEquals(1, crates.size());
        assertEquals(66.7, crates.get(0).getLocation().getY(), 1e-6);
        assertTrue(off(crates.get(0), target) < 10);

        // Without a plane model the flare falls back to a plain drop.
        String out = run("sc set plane-drop.model-file none.bdengine", "sc give Steve 1", "rightclick Steve", "wait 60");
        assertTrue(out.contains("Plane model is not loaded! Falling back to standard drop."), out);
        assertTrue(out.contains("Falling crate at"), out);
    }
}
