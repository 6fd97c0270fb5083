/*
 * Drives auto drops through the sc autodrop commands and the dashboard on a started test server,
 * then checks both the console text and autodrops.yml in the server folder. Each test calls
 * start() first and sends console lines through run(). It reads results back with count() for how
 * often a line appears and yml() for the saved file. Before the ticks that should fire a drop,
 * tests sleep 1.1 s of real time, so more than one second of wall clock has passed for a 1-second
 * interval.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class AutoDropTest extends ServerTest {

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
     * number of non-overlapping matches: "a,b," split on "," gives ["a","b",""], so 2.
     * Pattern.quote makes "." and "," in coordinates match literally.
     */
    static int count(String out, String s) {
        return out.split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    /**
     * Reads the file fresh on each call, so an assertion sees whatever the plugin has saved by
     * that moment.
     */
    String yml() throws Exception {
        return Files.readString(dir.resolve("plugins/SupplyCrates/autodrops.yml"));
    }

    @Test
    void createFireInRadiusAvoidingWaterAndRemove() throws Exception {
        start();
        run("join Steve", "tp Steve 10.5 64 20.5");
        // Turns the eight blocks around (10, 20) at y 63 into water and leaves only the centre
        // dry, so a radius-1 drop can land only on that column.
        for (int x = 9; x <= 11; x++)
            for (int z = 19; z <= 21; z++)
                if (x != 10 || z != 20)
                    run("setblock " + x + " 63 " + z + " WATER");
        // Only alpha is valid: interval 1 s, radius 1, drop time 0. beta's interval is not numeric
        // and a.b's id contains a dot; the asserts below check both refusals.
        String out = run("as Steve sc autodrop create alpha 1 minecraft:chests/simple_dungeon 1 0",
                "as Steve sc autodrop create beta abc minecraft:chests/simple_dungeon",
                "as Steve sc autodrop create a.b 30 minecraft:chests/simple_dungeon", "as Steve sc autodrop list");
        assertTrue(out.contains("ɴᴏᴛ ᴀ ɴᴜᴍʙᴇʀ: abc"), out);
        assertTrue(out.contains("ɪɴᴠᴀʟɪᴅ ɪᴅ: a.b"), out);
        assertTrue(out.contains("alpha world (10, 64, 20) ᴇᴠᴇʀʏ 1ꜱ minecraft:chests/simple_dungeon ᴇɴᴀʙʟᴇᴅ"), out);
        // The saved entry keeps Steve's exact position (10.5, 20.5), while the list shows block
        // coordinates (10, 64, 20).
        assertTrue(yml().contains("alpha:\n    interval: 1\n    world: world\n    x: 10.5\n    y: 64.0\n    z: 20.5\n"
                + "    radius: 1\n    loot-table: minecraft:chests/simple_dungeon\n    drop-time: 0\n"), yml());

        Thread.sleep(1100);
        // Three crates are expected from the waited ticks and the two right clicks on dashboard
        // slot 0, and every one at x 10.5 and z 20.5, the one dry column.
        out = run("wait 41", "as Steve sc autodrop", "click Steve 0 right", "click Steve 0 right", "wait 2");
        assertEquals(3, count(out, "Falling crate at: 10.5, "), out);
        assertEquals(3, count(out, ", 20.5\n"), out);

        // An unknown id is reported and removes nothing; removing alpha empties both the list and
        // the file.
        out = run("as Steve sc autodrop remove nope", "as Steve sc autodrop remove alpha", "as Steve sc autodrop list");
        assertTrue(out.contains("ᴜɴᴋɴᴏᴡɴ ᴀᴜᴛᴏ ᴅʀᴏᴘ: nope"), out);
        assertTrue(out.contains("ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ: 0"), out);
        assertFalse(yml().contains("alpha"), yml());
    }

    @Test
    void schedulerWaitsAWholeIntervalAndSkipsDisabledDrops() throws Exception {
        start();
        // The two drops stand 40 blocks apart, so a crate from "off" would show -30.5 in the
        // output. The left click on slot 0 disables that drop, and the dump shows it is "off".
        run("join Steve", "tp Steve 10.5 64 20.5", "as Steve sc autodrop create on 1 minecraft:chests/simple_dungeon 0 0",
                "tp Steve -30.5 64 40.5", "as Steve sc autodrop create off 1 minecraft:chests/simple_dungeon 0 0",
                "as Steve sc autodrop", "click Steve 0 left");
        // No crate falls in these 60 ticks, although they span three 1-second intervals of game
        // time. After the real-time sleep, "on" fires exactly once.
        String out = run("inv Steve", "wait 60");
        assertTrue(out.contains("0: DROPPER x1 name=\"Auto Drop: off\""), out);
        assertFalse(out.contains("Falling crate"), out);
        Thread.sleep(1100);
        out = run("wait 40");
        assertEquals(1, count(out, "Falling crate at: 10.5, 64.0, 20.5"), out);
        assertFalse(out.contains("-30.5"), out);
    }

    /** A drop without a loot table, or with an invalid one, is skipped; the others load and save. */
    @Test
    void dropsWithoutAValidTableAreSkipped() throws Exception {
        // Written before start() so the plugin loads it. a has no loot-table, b has a key that
        // cannot parse, and c is valid.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/SupplyCrates")).resolve("autodrops.yml"),
                "drops:\n  a: {interval: 60, world: world}\n  b: {interval: 60, world: world, loot-table: 'no way'}\n"
                        + "  c: {interval: 60, world: world, loot-table: minecraft:chests/simple_dungeon}\n");
        start();
        // Only c survives loading, so the list shows 1. Removing it must then rewrite the file
        // without it.
        assertTrue(run("sc autodrop list", "sc autodrop remove c").contains("ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ: 1"));
        assertFalse(yml().contains("c:"), yml());
    }

    @Test
    void dashboardClicks() throws Exception {
        start();
        // A 600 s interval keeps the scheduler from firing during the test, so only clicks make
        // crates.
        run("join Steve", "as Steve sc autodrop create a 600 minecraft:chests/simple_dungeon 0 0",
                "as Steve sc autodrop create b 600 minecraft:chests/simple_dungeon 0 0", "as Steve sc autodrop");
        String out = run("click Steve 50", "click Steve 1 left", "inv Steve");
        assertTrue(out.contains("1: DROPPER x1 name=\"Auto Drop: b\""), out);
        assertTrue(out.contains("\"Status: Disabled\""), out);
        assertTrue(yml().contains("enabled: false"), yml());

        // A right click triggers "a" at once with drop time 0, so its crate falls within the two
        // waited ticks at the spot where Steve stood after joining.
        out = run("click Steve 0 right", "wait 2");
        assertTrue(out.contains("Triggered drop for: a"), out);
        assertEquals(1, count(out, "DiscordSRV is not enabled; announcement skipped."), out);
        assertTrue(out.contains("Falling crate at: 0.5, 64.0, 0.5"), out);

        // Shift-right turns off announcements for "a", so the next trigger logs no skip line.
        out = run("click Steve 0 shift-right", "click Steve 0 right");
        assertTrue(out.contains("Discord announcements for 'a' set to: Disabled"), out);
        assertFalse(out.contains("announcement skipped"), out);
        assertTrue(yml().contains("announce-discord: false"), yml());

        // Shift-left deletes "a", and "b" moves up to slot 0.
        out = run("click Steve 0 shift-left", "inv Steve");
        assertTrue(out.contains("Deleted Auto Drop: a"), out);
        assertTrue(out.contains("0: DROPPER x1 name=\"Auto Drop: b\""), out);
        assertFalse(yml().contains("  a:"), yml());
    }
}
