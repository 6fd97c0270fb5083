/*
 * Runs crate drops end to end: the drop menu, falling and landing, opening with loot, protection,
 * despawn, listing and removal, filling containers, and the three custom events. boot() registers
 * the class as a listener, so every CrateDropEvent, CrateSpawnEvent and CrateOpenEvent is recorded
 * in firing order and cancelled when its class is in cancel. Most tests place crates through
 * drop(): it opens the menu for a spot, picks category slot 11 and a table by slot, and then waits
 * enough ticks for landing before acting on the crate.
 */
package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import VelviNor.Logix.supplyCrates.events.CrateDropEvent;
import VelviNor.Logix.supplyCrates.events.CrateOpenEvent;
import VelviNor.Logix.supplyCrates.events.CrateSpawnEvent;

/** Jobs 2, 7, 8, 11, 12 and 20, the menu's click routing and dropLoot's vanilla paths. */
class CrateDropTest extends ServerTest implements Listener {

    /**
     * The events in the order the plugin fired them. Tests read them back by index, or as a list
     * of classes in the last test.
     */
    final List<Event> events = new ArrayList<>();
    /**
     * Event classes that seen() cancels. cancelledEventsStopTheirStep swaps its single entry to
     * move the cancellation one step along.
     */
    final List<Class<?>> cancel = new ArrayList<>();

    /**
     * All three handlers funnel into seen(), so one list records the whole sequence.
     */
    @EventHandler
    public void drop(CrateDropEvent e) { seen(e); }

    @EventHandler
    public void spawn(CrateSpawnEvent e) { seen(e); }

    @EventHandler
    public void open(CrateOpenEvent e) { seen(e); }

    /**
     * The cast needs each of the three events to be Cancellable. Writing false for classes not in
     * cancel lets a class stop being cancelled once it leaves the list.
     */
    void seen(Event e) {
        events.add(e);
        ((Cancellable) e).setCancelled(cancel.contains(e.getClass()));
    }

    /**
     * Registration needs the plugin instance that start() returns. Steve joins before the extra
     * lines, so those lines can refer to him.
     */
    SupplyCrates boot(String... lines) {
        SupplyCrates plugin = start();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        run("join Steve");
        run(lines);
        return plugin;
    }

    /** Drops the crate of the vanilla table in menu slot at x y z with no countdown. */
    String drop(String xyz, int slot) {
        return run("as Steve sc drop 0 0 " + xyz, "click Steve 11", "click Steve " + slot);
    }

    @Test
    void dropFromMenu() {
        // Alex stands 200 blocks away to show that the countdown action bar reaches only Steve.
        // announce-coords adds coordinates to the broadcast, and barrel mode picks the landed
        // block.
        boot("join Alex", "tp Alex 200 64 0", "sc set announce-coords true", "sc set mode barrel");
        // Drop time 2 at 10 70 20, with the first table in slot 9. The crate falls from the
        // surface column at y 64, not from the given y 70.
        String out = run("as Steve sc drop 2 0 10 70 20", "inv Steve", "click Steve 11", "click Steve 9", "wait 45",
                "entities");
        assertTrue(out.contains("ꜱᴇʟᴇᴄᴛ ᴄᴀᴛᴇɢᴏʀʏ"), out);
        assertTrue(out.contains("[broadcast] ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ ɪɴᴄᴏᴍɪɴɢ ᴀᴛ 10, 70, 20 (world)"), out);
        assertTrue(out.contains("[action bar -> Steve] ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ » ᴅʀᴏᴘᴘɪɴɢ ɪɴ 2ꜱ"), out);
        assertTrue(out.contains("ᴅʀᴏᴘᴘɪɴɢ ɪɴ 1ꜱ"), out);
        assertFalse(out.contains("[action bar -> Alex]"), out);
        // Falling at the surface column, with the parachute above it.
        assertTrue(out.contains("Falling crate at: 10.5, 64.0, 20.5"), out);
        assertTrue(out.matches("(?s).*BLOCK_DISPLAY 10.5 1\\d\\d.* minecraft:barrel.*minecraft:white_wool.*"), out);
        // After 200 more ticks the crate has landed as a locked barrel, with three glass displays
        // at its centre and the hologram at y 66.7.
        out = run("wait 200", "block 10 64 20", "entities");
        assertTrue(out.contains("[block 10 64 20] BARREL locked=Locked"), out);
        assertEquals(3, out.split("10.5 64.5 20.5 .*light_blue_stained_glass").length - 1, out);
        assertTrue(out.contains("TEXT_DISPLAY 10.5 66.7 20.5 tags=[supplycrates:supply_crate_entity] \"Right-click to Open\""), out);
        // Index 0 is the drop event, with the slot-9 table and a drop time of 2. Index 1 is the
        // spawn event at block x 10.
        CrateDropEvent dropped = (CrateDropEvent) events.get(0);
        assertEquals("minecraft:chests/abandoned_mineshaft", dropped.getLootTable().toString());
        assertEquals(2, dropped.getDropTime());
        assertEquals(10, ((CrateSpawnEvent) events.get(1)).getLocation().getBlockX());
    }

    @Test
    void menuClickRouting() {
        boot();
        // Slot 15 is the FillLoot category and slot 0 a pane. Neither moves the menu; slot 53 then
        // turns the vanilla list to page 2.
        String out = run("as Steve sc drop 1 0 20 64 20", "click Steve 15", "click Steve 0", "inv Steve", "click Steve 11",
                "click Steve 53", "inv Steve");
        assertTrue(out.contains("[inv Steve] ꜱᴇʟᴇᴄᴛ ᴄᴀᴛᴇɢᴏʀʏ"), out); // locked FillLoot and panes: no move
        assertTrue(out.contains("ᴅʀᴏᴘ: ᴠᴀɴɪʟʟᴀ (ᴘɢ 2)") && out.contains("9: CHEST x1 name=\"gameplay/fishing/junk\""), out);
        assertTrue(out.contains("45: ARROW x1 name=\"« Previous Page\""), out);
        // Back to page 1, then the Entities head in slot 52. That list has no next-page arrow at
        // 53, so it fits on one page.
        out = run("click Steve 45", "click Steve 52", "inv Steve");
        assertTrue(out.contains("(ᴘɢ 1)\n[inv Steve] 0:") && out.contains("9: CHEST x1 name=\"entities/blaze\""), out);
        assertTrue(out.contains("52: ZOMBIE_HEAD x1 name=\"⚖ Entities\" enchants"), out);
        assertFalse(out.contains("53: ARROW"), out);
        // Slot 49 and then 13 plus 45 each lead back to the category screen, which the dump shows
        // twice.
        out = run("click Steve 49", "inv Steve", "click Steve 13", "inv Steve", "click Steve 45", "inv Steve");
        assertEquals(2, out.split("\\[inv Steve] ꜱᴇʟᴇᴄᴛ ᴄᴀᴛᴇɢᴏʀʏ").length - 1, out);
        assertTrue(out.contains("[inv Steve] ᴄᴜꜱᴛᴏᴍ ᴅʀᴏᴘ ᴘᴏᴏʟꜱ"), out);
        // The session kept its time and spot through the back buttons.
        out = run("click Steve 11", "wait 5", "close Steve", "wait 1", "inv Steve", "click Steve 11", "click Steve 9", "wait 25");
        assertTrue(out.contains("[inv Steve] ꜱᴇʟᴇᴄᴛ ᴄᴀᴛᴇɢᴏʀʏ"), out);
        assertTrue(out.contains("ᴅʀᴏᴘᴘɪɴɢ ɪɴ 1ꜱ") && out.contains("Falling crate at: 20.5, 64.0, 20.5"), out);
    }

    @Test
    void vanillaLootPaths() {
        // Open time 0 lets a right click open a landed crate at once.
        SupplyCrates plugin = boot("sc set open-time 0");
        drop("2 64 0", 22); // chests/simple_dungeon
        drop("0 64 2", 41); // entities/zombie: no looted entity in chest mode
        // Placed straight through the crate manager, with no fall, under a table the server does
        // not have.
        plugin.getCrateManager().spawnCrate(new Location(Bukkit.getWorld("world"), -2, 64, 0), 0,
                NamespacedKey.minecraft("chests/none"));
        // The first drops land as chests before model mode is switched on, so only the pig crate
        // uses the model collider.
        run("wait 165", "sc set mode model");
        drop("0 64 -2", 36); // entities/pig, the collider is the looted entity
        String out = run("wait 165", "rightclick Steve 2 64 0", "wait 6", "entities");
        assertTrue(out.matches("(?s).*ITEM 2\\.\\d+ .* (BONE|IRON_INGOT|BREAD) .*"), out);
        assertTrue(out.contains("FIREWORK_ROCKET 2 "), out);
        assertFalse(out.contains("DIAMOND"), out);
        // Both the zombie table and the missing table log an error and give the fallback loot: two
        // crates, so two lines each of DIAMOND x3 and NETHERITE_INGOT x1.
        out = run("rightclick Steve 0 64 2", "wait 6", "rightclick Steve -2 64 0", "wait 6", "entities");
        assertTrue(out.contains("Loot Table minecraft:entities/zombie failed due to missing parameters"), out);
        assertTrue(out.contains("Loot Table not found: minecraft:chests/none"), out);
        assertEquals(2, out.split("DIAMOND x3").length - 1, out);
        assertEquals(2, out.split("NETHERITE_INGOT x1").length - 1, out);
        // An opened crate is removed, so after the pig crate opens none are left active.
        out = run("rightclick Steve 0 64 -2", "wait 200", "entities", "sc list");
        assertTrue(out.contains("PORKCHOP") && out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 0"), out);
    }

    @Test
    void cratesAreProtected() {
        boot();
        drop("0 64 0", 9);
        run("wait 165", "sc set mode model");
        drop("3 64 0", 9);
        // The stone at 1 64 0 sits between the chest crate and the explosion. Breaking either
        // crate is refused once each, which gives the two messages.
        String out = run("wait 165", "setblock 1 64 0 STONE", "break Steve 0 64 0", "break Steve 3 64 0",
                "explode 1 64 0 2", "piston 0 64 0", "piston 3 64 0", "entities");
        assertEquals(2, out.split("ʏᴏᴜ ᴄᴀɴɴᴏᴛ ʙʀᴇᴀᴋ ᴀ ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ!").length - 1, out);
        // Pulls the entity number of the model crate's interaction collider out of the entities
        // dump.
        String collider = out.replaceAll("(?s).*#(\\d+) INTERACTION 3.5 64 0.5.*", "$1");
        out = run("damage " + collider, "entities", "block 0 64 0", "block 1 64 0", "block 3 64 0", "block 4 64 0");
        assertTrue(out.contains("#" + collider + " INTERACTION"), out);
        // The explosion cleared the stone but not the chest. The model crate is a barrier block,
        // and neither piston moved a crate into 4 64 0.
        assertTrue(out.contains("[block 0 64 0] CHEST locked=Locked\n[block 1 64 0] AIR\n[block 3 64 0] BARRIER\n"
                + "[block 4 64 0] AIR"), out);
    }

    @Test
    void despawn() {
        // 62 s to despawn, so the hologram first reads 1m 2s and then 1m after 40 ticks.
        boot("sc set despawn-time 62");
        drop("0 64 0", 9);
        String out = run("wait 165", "entities", "wait 40", "entities");
        assertTrue(out.contains("\"Right-click to Open\\n(Despawns in 1m 2s)\""), out);
        assertTrue(out.contains("(Despawns in 1m)"), out);
        // Once the 1200 ticks have passed, the crate, its block and all its tagged entities are
        // gone.
        out = run("wait 1200", "block 0 64 0", "entities", "sc list");
        assertTrue(out.contains("[block 0 64 0] AIR") && out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 0"), out);
        assertFalse(out.contains("supplycrates:"), out);
    }

    @Test
    void listAndRemoveAll() {
        boot();
        assertTrue(run("sc list").contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 0"));
        drop("5 64 5", 9);
        // Both target 5 64 5, so the second lands on top at y 65.
        drop("5 64 5", 10); // the second stacks on the first
        // The third drop is still falling after 20 ticks. The list counts only the two landed
        // crates, in either order.
        String out = run("wait 165", "as Steve sc drop 0 0 0 64 0", "click Steve 11", "click Steve 9", "wait 20",
                "as Steve sc list");
        assertTrue(out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 2\n[-> Steve] • world (5, 64, 5)\n[-> Steve] • world (5, 65, 5)")
                || out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 2\n[-> Steve] • world (5, 65, 5)\n[-> Steve] • world (5, 64, 5)"), out);
        // removeall also ends the falling crate. After 200 ticks nothing has landed, and the count
        // stays 0.
        out = run("as Steve sc removeall", "entities", "block 5 64 5", "block 5 65 5", "wait 200", "sc list");
        assertTrue(out.contains("ʀᴇᴍᴏᴠᴇᴅ 2 ᴄʀᴀᴛᴇꜱ"), out);
        assertFalse(out.contains("supplycrates:"), out); // falling crate too
        assertTrue(out.contains("[block 5 64 5] AIR\n[block 5 65 5] AIR"), out);
        assertTrue(out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 0"), out);
    }

    @Test
    void fillContainer() {
        // Pitch 90 makes Steve look straight down, so each fill targets the block under him at y
        // 63.
        boot("tp Steve 0.5 64 0.5 0 90");
        String out = run("as Steve sc fill", "as Steve sc fill bad^name", "as Steve sc fill minecraft:chests/simple_dungeon",
                "block 0 63 0", "sc set mode barrel", "tp Steve 3.5 64 0.5 0 90", "as Steve sc fill minecraft:chests/jungle_temple",
                "block 3 63 0", "sc set mode model", "tp Steve 6.5 64 0.5 0 90", "as Steve sc fill minecraft:chests/jungle_temple",
                "block 6 63 0");
        assertTrue(out.contains("ᴍɪꜱꜱɪɴɢ ᴀʀɢᴜᴍᴇɴᴛ") && out.contains("ɪɴᴠᴀʟɪᴅ ʟᴏᴏᴛ: bad^name"), out);
        assertTrue(out.contains("ꜰɪʟʟᴇᴅ (0, 63, 0) ᴡɪᴛʜ minecraft:chests/simple_dungeon"), out);
        // The chest has no lock suffix and lists items on the next line.
        assertTrue(out.contains("[block 0 63 0] CHEST\n[block 0 63 0] "), out); // unlocked, filled
        assertTrue(out.matches("(?s).*\\[block 3 63 0] BARREL\n.*\\[block 3 63 0] \\d+: GOLD_INGOT.*"), out);
        assertTrue(out.contains("[block 6 63 0] GRASS_BLOCK"), out); // model mode places nothing
    }

    @Test
    void cancelledEventsStopTheirStep() {
        boot("sc set open-time 0");
        // Cancelling the drop event stops the fall and the crate entirely.
        cancel.add(CrateDropEvent.class);
        String out = drop("0 64 0", 9) + run("wait 200", "entities");
        assertFalse(out.contains("Falling crate") || out.contains("supplycrates:"), out);
        // Cancelling spawn lets the crate fall but leaves no block or entities.
        cancel.set(0, CrateSpawnEvent.class);
        out = drop("0 64 0", 9) + run("wait 200", "entities", "block 0 64 0", "sc list");
        assertTrue(out.contains("Falling crate") && out.contains("[block 0 64 0] AIR"), out);
        assertFalse(out.contains("supplycrates:"), out);
        // Cancelling open keeps the crate active with no loot thrown.
        cancel.set(0, CrateOpenEvent.class);
        drop("0 64 0", 9);
        out = run("wait 200", "rightclick Steve 0 64 0", "wait 6", "entities", "sc list");
        assertFalse(out.contains("ITEM"), out);
        assertTrue(out.contains("ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: 1"), out);
        // Each of the three runs fires one event more than the last, stopping at the cancelled
        // step.
        assertEquals(List.of(CrateDropEvent.class, CrateDropEvent.class, CrateSpawnEvent.class, CrateDropEvent.class,
                CrateSpawnEvent.class, CrateOpenEvent.class), events.stream().map(Object::getClass).toList());
    }
}
