/*
 * Tests the model side of the plugin: a crate in model mode that animates open before it drops
 * loot, the model loader on raw, gzip and Base64-of-gzip input, keyframe interpolation in
 * ModelInstance, and the DeepInspectParser dump tool. Every test but the first shares MODEL, a
 * single-quoted JSON model built from the part and frame helpers. The tests drive the server with
 * console lines through ServerTest's run, and some advance time directly with server.tick.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.*;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import VelviNor.Logix.supplyCrates.model.*;
import VelviNor.Logix.supplyCrates.utils.DeepInspectParser;

class ModelTest extends ServerTest {

    /**
     * Builds one block-display part whose animation list holds the given keyframes, in the order
     * given; the block id gets the minecraft: prefix.
     */
    static String part(String block, String... frames) {
        return "{'name':'minecraft:" + block + "','isBlockDisplay':true,'animation':[" + String.join(",", frames) + "]}";
    }

    /**
     * Builds a keyframe at the given time that moves only along y; extra is raw JSON placed inside
     * the object, so it must start with a comma when it is not empty.
     */
    static String frame(double time, double y, String extra) {
        return "{'time':" + time + ",'position':{'x':0,'y':" + y + ",'z':0}" + extra + "}";
    }

    // Animations a (id 1) and b (id 2); the first part's keyframes are out of order. Gson reads ' quotes.
    static final String MODEL = "[{'name':'Box','listAnim':[{'name':'a','id':1},{'name':'b','id':2}],'children':["
            + part("stone", frame(2, 4, ",'anim':1,'rotation':{'x':0,'y':1.5707964,'z':0}"),
                    frame(0, 0, ",'anim':1,'scale':[1,3,1],'rotation':{'x':0,'y':0,'z':0}"), frame(5, 100, ",'anim':2"))
            + "," + part("dirt", frame(0, 0, ",'interpolation':'step'"), frame(2, 4, ""))
            + "," + part("sand", frame(0, 0, ",'interpolation':'smooth'"), frame(2, 4, ""))
            + "," + part("glass", frame(0, 0, ",'curveFuncSave':'[{\"x\":0,\"y\":0},{\"x\":0.5,\"y\":0.8},{\"x\":1,\"y\":1}]'"),
                    frame(2, 4, ""))
            + ",{'name':'minecraft:oak_log','isItemDisplay':true,'transforms':[2,0,0,1.5,0,2,0,0.75,0,0,2,-3,0,0,0,1]},"
            + "{'transforms':[1,0,0,0,0,1,0,500,0,0,1,0,0,0,0,1]}]}]";

    /**
     * Closing the GZIPOutputStream in try-with-resources writes the gzip trailer before the bytes
     * are taken, so the stream returned is complete.
     */
    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    @Test
    void modelCrateOpensWithAnimation() {
        start();
        String out = run("join Steve", "sc set mode cube", "sc set mode model", "sc set open-time 1",
                "as Steve sc drop 0", "click Steve 11", "click Steve 22", "wait 200", "block 0 64 0");
        // The refused cube leaves mode set to model, and after 200 ticks the landing block at 0 64
        // 0 reads as BARRIER rather than a chest.
        assertTrue(out.contains("ɪɴᴠᴀʟɪᴅ ᴠᴀʟᴜᴇ ꜰᴏʀ mode: cube") && out.contains("[block 0 64 0] BARRIER"), out);
        Entity collider = FlareTest.all(Interaction.class).get(0);
        // The barrel is picked out from the model's block displays by its block data, so the test
        // can watch its transformation during the open.
        BlockDisplay barrel = (BlockDisplay) FlareTest.all(BlockDisplay.class).stream()
                .filter(e -> ((BlockDisplay) e).getBlock().getAsString().contains("barrel")).findFirst().orElseThrow();
        run("tp Steve 0.5 64 2.5", "rightclick-entity Steve " + collider.getEntityId());
        // Polls one tick at a time, at most 30 ticks, until 'Locked crate' appears in the output,
        // so the lift check starts from that moment rather than from a fixed delay.
        for (int i = 0; i < 30 && !server.output().contains("Locked crate"); i++)
            server.tick(1);
        server.tick(3);
        // The open animation lifts the barrel (y 0 to 0.5 over 1 s at speed 5) before the loot drops.
        assertTrue(barrel.getTransformation().getTranslation().y > 0.2, server.output());
        // No Item entities exist yet, because the loot waits for the animation to end.
        assertTrue(FlareTest.all(Item.class).isEmpty());
        out = run("wait 80", "sc list", "block 0 64 0");
        assertTrue(out.contains("Animation open finished") && out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 0"), out);
        // When the animation ends the crate is gone: the block is AIR, loot items have spawned and
        // the Interaction collider is no longer valid.
        assertTrue(out.contains("[block 0 64 0] AIR") && !FlareTest.all(Item.class).isEmpty() && !collider.isValid());
        // The open's 60 s fallback leaves a new crate on the same block alone.
        out = run("as Steve sc drop 0 0 0 64 0", "click Steve 11", "click Steve 22", "wait 1150", "sc list");
        // The 80 ticks above plus these 1150 take the first open past 1200 ticks (60 s), so its
        // fallback has fired, and the new crate on the same block must still be counted.
        assertTrue(out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 1"), out);
    }

    @Test
    void loaderReadsEveryFormatAndRejectsBadInput() throws Exception {
        BdEngineLoader loader = new BdEngineLoader(start());
        byte[] json = MODEL.getBytes();
        // All three forms hold the same model: raw JSON, gzip of it, and Base64 text of that gzip,
        // so the loader has to tell the encodings apart itself.
        for (byte[] form : new byte[][] {json, gzip(json), Base64.getEncoder().encode(gzip(json))}) {
            ModelData m = loader.loadModel(new ByteArrayInputStream(form), "box");
            assertEquals("Box", m.getName());
            assertEquals(Map.of("a", 1, "b", 2), m.getAnimations());
            List<ModelPart> parts = m.getRoot().getChildren();
            assertEquals("minecraft:dirt", parts.get(1).getBlockData());
            // The glass part's curveFuncSave string lists three points, which gives a lookup table
            // of size 3.
            assertEquals(3, parts.get(3).getAnimation().get(0).curveLUT.size());
            // Row-major transforms: translation from the fourth column; beyond 100 it is dropped.
            assertEquals("minecraft:oak_log", parts.get(4).getItemData());
            // In the oak_log matrix, elements 3, 7 and 11 are 1.5, 0.75 and -3.
            assertEquals(new Vector3f(1.5f, 0.75f, -3), parts.get(4).getLocalTransform().getTranslation(new Vector3f()));
            assertEquals(new Vector3f(), parts.get(5).getLocalTransform().getTranslation(new Vector3f()));
        }
        // A model file in the data folder is found by its name in any case.
        Files.write(dir.resolve("plugins/SupplyCrates/Box.bdengine"), gzip(json));
        assertTrue(run("sc set crate-model-file box.bdengine").contains("Loaded model 'Box' from Box.bdengine"));
        // Each of these gives null: an empty input, text that is not JSON, an object instead of an
        // array, an empty array, and a transforms array of one number instead of sixteen.
        for (String bad : new String[] {"", "not a model!", "{'name':'x'}", "[]", "[{'children':[{'transforms':[1]}]}]"})
            assertNull(loader.loadModel(new ByteArrayInputStream(bad.getBytes()), "bad"), bad);
        // The File overload also gives null for a file that does not exist.
        assertNull(loader.loadModel(dir.resolve("missing.bdengine").toFile()));
    }

    @Test
    void keyframesInterpolate() throws Exception {
        SupplyCrates plugin = start();
        ModelData data = new BdEngineLoader(plugin).loadModel(new ByteArrayInputStream(MODEL.getBytes()), "box");
        ModelInstance model = new ModelInstance(plugin, data, new Location(Bukkit.getWorld("world"), 0, 64, 0));
        BlockDisplay[] d = new BlockDisplay[4];
        for (int i = 0; i < 4; i++)
            model.addPart(data.getRoot().getChildren().get(i),
                    d[i] = Bukkit.getWorld("world").spawn(model.getCurrentLocation(), BlockDisplay.class));
        // The only keyframe for b is at 5 s, so b lasts 5.
        assertEquals(5f, model.getAnimationLength("b"));
        model.playAnimation("b", null);
        model.updateTransforms(5f);
        assertEquals(100f, d[0].getTransformation().getTranslation().y, 1e-4);

        // The flag is held in an array so that the callback lambdas can set it.
        boolean[] done = {false};
        model.playAnimation("a", 4f, () -> done[0] = true);
        // The argument is not scaled by the speed of 4: a time of 0.5 lands a quarter of the way
        // through a's segment from 0 s to 2 s.
        model.updateTransforms(0.5f);
        // linear, step holds, smoothstep(0.25), curve (0.25 -> 0.4)
        float[] expected = {1f, 0f, 0.625f, 1.6f};
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], d[i].getTransformation().getTranslation().y, 1e-4, "part " + i);
        // 2.5 is a quarter of the way from 3 to 1; the keyframe at time 2 names no scale.
        assertEquals(2.5f, d[0].getTransformation().getScale().y, 1e-4);
        // The y rotation runs from 0 to π/2, so a quarter of it is π/8; the quaternion's y holds
        // sin of half that angle, sin(π/16).
        assertEquals(Math.sin(Math.PI / 16), d[0].getTransformation().getLeftRotation().y, 1e-4);
        model.updateTransforms(3f); // past a's last keyframe; b's at 5 is no next one for a
        for (int i = 0; i < 4; i++)
            assertEquals(4f, d[i].getTransformation().getTranslation().y, 1e-4, "part " + i);

        // At speed 4 (0.2 s a tick) it ends half a second past the last keyframe.
        model.playAnimation("a", 4f, () -> done[0] = true);
        // At 0.2 s a tick, 12 ticks reach 2.4 s, which is short of 2.5, and the 13th tick passes
        // it.
        server.tick(12);
        assertFalse(done[0]);
        server.tick(1);
        assertTrue(done[0]);
    }

    @Test
    void dumpToolWritesAnimationsAndFirstChild() throws Exception {
        // DeepInspectParser.main gets no arguments, so the model is written to the path it reads
        // and dump.txt is read from the working folder; the finally block deletes both files.
        Path model = Path.of("C:\\Users\\user\\Downloads\\Loot Barrel.bdengine"), dump = Path.of("dump.txt");
        Files.write(model, MODEL.getBytes());
        try {
            DeepInspectParser.main(new String[0]);
            String text = Files.readString(dump);
            // The dump holds Gson's compact double-quoted JSON rather than the single-quoted
            // input: first the animation list, then the first child.
            assertTrue(text.startsWith("=== ANIMATIONS ===\n[{\"name\":\"a\",\"id\":1},{\"name\":\"b\",\"id\":2}]\n"
                    + "=== CHILDREN ===\n{\"name\":\"minecraft:stone\""), text);
            // There are four lines: two headers, the animation list and one child, so the other
            // five parts are left out.
            assertEquals(4, text.split("\n").length);
        } finally {
            Files.deleteIfExists(model);
            Files.deleteIfExists(dump);
        }
    }
}
