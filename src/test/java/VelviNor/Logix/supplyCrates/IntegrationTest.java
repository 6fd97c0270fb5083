package VelviNor.Logix.supplyCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class IntegrationTest extends ServerTest {

    /** Edits config.yml, reloads and runs the auto drop now; waits up to ms for expected (or ms for nothing). */
    String fire(String from, String to, String expected, long ms) throws Exception {
        Path config = dir.resolve("plugins/SupplyCrates/config.yml");
        // Text replacement, not YAML editing. With from and to both "", the file is rewritten
        // unchanged, so fire("", "", null, 0) just triggers the drop.
        Files.writeString(config, Files.readString(config).replace(from, to));
        run("sc reload", "as Steve sc autodrop");
        // Cleared just before the click, so the returned text holds only what the trigger
        // produced.
        server.clearOutput();
        server.console("click Steve 0 right");
        // Polls every 20 ms until expected appears or ms elapses. With expected null, the loop
        // ends at once and the output is read immediately.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && expected != null
                && !server.output().contains(expected);)
            Thread.sleep(20);
        return server.output();
    }

    void createDrop() {
        // Interval 600 s, radius 0, drop time 15 s. The spot -7.5, 12.5 floors to block (-8, 64,
        // 12), as the announcements show.
        run("join Steve", "tp Steve -7.5 64 12.5", "as Steve sc autodrop create ev 600 minecraft:chests/simple_dungeon 0 15");
    }

    @Test
    void discordSrvEmbedAndPlainMessage() throws Exception {
        start("--stand-ins", "DiscordSRV");
        createDrop();
        String out = fire("", "", null, 0);
        assertTrue(out.contains("[DiscordSRV #global] title: 📦 Supply Crate Drop Incoming!\n"
                + "[DiscordSRV #global] description: An automated supply crate **ev** is dropping into **world**!\n"
                + "[DiscordSRV #global] color: #D488FF\n[DiscordSRV #global] footer: SupplyCrates Auto Drop System\n"
                + "[DiscordSRV #global] Location: world (-8, 64, 12)\n"
                + "[DiscordSRV #global] Loot Table: minecraft:chests/simple_dungeon\n"
                + "[DiscordSRV #global] Drop Time: 15s\n"), out);
        // Plain text replaces the embed, with the same fields as bold lines.
        out = fire("use-embed: true", "use-embed: false", null, 0);
        assertTrue(out.contains("[DiscordSRV #global] :package: **Supply Crate Incoming!**\n[DiscordSRV #global] **ID:** ev\n"
                + "[DiscordSRV #global] **Location:** world (-8, 64, 12)\n"), out);
        // The channel is quoted so YAML reads 4242 as a string, and the message goes to that
        // channel.
        out = fire("channel: global", "channel: '4242'", null, 0);
        assertTrue(out.contains("[DiscordSRV #4242] **Drop Time:** 15s"), out);
    }

    @Test
    void webhookEmbedPlainAndDisabled() throws Exception {
        start("--web", "0");
        createDrop();
        String post = "[web] POST /api/webhooks/1/t {\"username\":\"SupplyCrates\",";
        String out = fire("mode: DISCORDSRV", "mode: WEBHOOK", null, 0);
        // In webhook mode with the default empty url, nothing is sent.
        assertTrue(out.contains("Discord webhook url is empty; announcement skipped."), out);
        // Points the url at the local server. The loop waits up to 5 s for the POST to arrive.
        out = fire("url: ''\n    username", "url: http://127.0.0.1:" + server.webPort() + "/api/webhooks/1/t\n    username",
                post, 5000);
        // 13928703 is 0xD488FF (212·65536 + 136·256 + 255), the same colour DiscordSRV shows as
        // #D488FF.
        assertTrue(out.contains(post + "\"embeds\":[{\"title\":\"📦 Supply Crate Drop Incoming!\",\"description\":"
                + "\"An automated supply crate **ev** is dropping into **world**!\",\"color\":13928703,\"footer\":"
                + "{\"text\":\"SupplyCrates Auto Drop System\"},\"fields\":[{\"name\":\"Location\",\"value\":\"world "
                + "(-8, 64, 12)\",\"inline\":true},{\"name\":\"Loot Table\",\"value\":\"minecraft:chests/simple_dungeon\","
                + "\"inline\":true},{\"name\":\"Drop Time\",\"value\":\"15s\",\"inline\":true}]}]}"), out);
        out = fire("use-embed: true", "use-embed: false", post, 5000);
        assertTrue(out.contains(post + "\"content\":\":package: **Supply Crate Incoming!**\\n**ID:** ev\\n"), out);
        // With webhooks disabled, the full 500 ms passes with no request.
        out = fire("enabled: true\n    use-embed", "enabled: false\n    use-embed", post, 500);
        assertFalse(out.contains("[web]"), out);
    }

    @Test
    void skriptEventsAndDropEffect() throws Exception {
        start("--stand-ins", "Skript");
        String out = run("join Steve", "sc set open-time 1",
                "skript drop 20 64 -15 minecraft:chests/simple_dungeon 2 - -", "wait 30");
        assertTrue(out.contains("[Skript] Crate Drop: crate location=world 20.0 64.0 -15.0 "
                + "crate loot=minecraft:chests/simple_dungeon\n"), out);
        assertFalse(out.contains("Falling crate"), out);
        out = run("wait 200", "tp Steve 20.5 64 -13.5", "rightclick Steve 20 64 -15", "wait 25");
        assertTrue(out.contains("[Skript] Crate Spawn: crate location=world 20.5 64.0 -14.5 "
                + "crate loot=minecraft:chests/simple_dungeon\n"), out);
        assertTrue(out.contains("[Skript] Crate Open: crate location=world 20.0 64.0 -15.0 "
                + "crate loot=minecraft:chests/simple_dungeon crate player=Steve\n"), out);

        // The pool name Rare resolves to supplycrates:custom_rare, and the 5 scatters the spot
        // within 5 blocks of 40, 40.
        out = run("skript drop 40 64 40 Rare - 5 -");
        // Pulls x and z out of the logged drop location.
        String[] at = out.replaceAll("(?s).*Crate Drop: crate location=world (\\S+) 64.0 (\\S+) .*", "$1 $2").split(" ");
        assertTrue(Math.abs(Double.parseDouble(at[0]) - 40) <= 5 && Math.abs(Double.parseDouble(at[1]) - 40) <= 5, out);
        assertTrue(out.contains("crate loot=supplycrates:custom_rare\n"), out);
        out = run("skript drop 5 64 5 minecraft:chests/simple_dungeon - - true", "wait 400");
        assertTrue(out.contains("Falling crate at"), out);
    }
}
