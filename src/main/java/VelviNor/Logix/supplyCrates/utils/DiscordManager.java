/*
 * Builds an auto-drop announcement and sends it by the route config.yml picks.
 * sendAutoDropAnnouncement fills a placeholder map from the drop and the spawn location, applies
 * it to the message and the optional embed texts, then hands the pieces either to sendWebhook or
 * to DiscordSRVHook. sendWebhook builds the JSON body on the calling thread and posts it on an
 * async scheduler task, logging failures instead of throwing. Both routes receive the same embed
 * values, so use-embed and the show flags have the same effect on either.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;
import VelviNor.Logix.supplyCrates.model.AutoDrop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Announces auto drops on Discord, either through DiscordSRV (discord.mode DISCORDSRV) or by
 * posting to a webhook (discord.mode WEBHOOK). Every setting is read from config.yml on each call.
 */
public class DiscordManager {

    /**
     * Ends with a dot so keys append directly, as in "discord.auto-drop-announcements.enabled".
     */
    private static final String PATH = "discord.auto-drop-announcements.";

    private final SupplyCrates plugin;

    public DiscordManager(SupplyCrates plugin) {
        this.plugin = plugin;
    }

    public void sendAutoDropAnnouncement(AutoDrop drop, Location loc, int dropTime) {
        FileConfiguration config = plugin.getConfig();
        // A missing key counts as enabled, so announcements go out unless the key is set to false.
        if (!config.getBoolean(PATH + "enabled", true))
            return;

        // fill replaces placeholders in this insertion order; with id "north" and x 120, "%id% at
        // %x%" becomes "north at 120".
        Map<String, String> values = new LinkedHashMap<>();
        values.put("%id%", drop.getId());
        // Coordinates come from the passed location as block coordinates, not from the drop's
        // stored doubles.
        values.put("%world%", loc.getWorld().getName());
        values.put("%x%", String.valueOf(loc.getBlockX()));
        values.put("%y%", String.valueOf(loc.getBlockY()));
        values.put("%z%", String.valueOf(loc.getBlockZ()));
        values.put("%loot_table%", drop.getLootTable().toString());
        values.put("%drop_time%", String.valueOf(dropTime));

        String message = fill(config.getString(PATH + "message", ""), values);
        String title = null;
        String description = null;
        String color = null;
        String footer = null;
        Map<String, String> fields = new LinkedHashMap<>();
        // Without the embed only the plain message is sent; DiscordSRVHook also takes a missing
        // title as "no embed".
        if (config.getBoolean(PATH + "use-embed", true)) {
            title = fill(config.getString(PATH + "embed.title", ""), values);
            description = fill(config.getString(PATH + "embed.description", ""), values);
            // Colour and footer are not passed through fill, so placeholders in them stay literal.
            color = config.getString(PATH + "embed.color", "#D488FF");
            footer = config.getString(PATH + "embed.footer", "");
            if (config.getBoolean(PATH + "embed.show-location", true))
                fields.put("Location", fill("%world% (%x%, %y%, %z%)", values));
            if (config.getBoolean(PATH + "embed.show-loot-table", true))
                fields.put("Loot Table", values.get("%loot_table%"));
            if (config.getBoolean(PATH + "embed.show-drop-time", true))
                fields.put("Drop Time", dropTime + "s");
        }

        // Upper-casing makes "webhook" match; any value other than WEBHOOK takes the DiscordSRV
        // route.
        String mode = config.getString("discord.mode", "DISCORDSRV").toUpperCase();
        if (mode.equals("WEBHOOK")) {
            sendWebhook(config, message, title, description, color, footer, fields);
        } else if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            // DiscordSRVHook touches DiscordSRV's classes, so it is reached only with the plugin
            // enabled.
            DiscordSRVHook.sendAnnouncement(config.getString("discord.discordsrv.channel", "global"), message, title,
                    description, color, footer, fields);
        } else {
            plugin.getLogger().warning("Discord mode is DISCORDSRV but DiscordSRV is not enabled; announcement skipped.");
        }
    }

    private void sendWebhook(FileConfiguration config, String message, String title, String description,
            String color, String footer, Map<String, String> fields) {
        String url = config.getString("discord.webhook.url", "");
        // With no URL configured nothing is posted, and only a warning is logged.
        if (url == null || url.isEmpty()) {
            plugin.getLogger().warning("Discord webhook url is empty; announcement skipped.");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("username", config.getString("discord.webhook.username", "SupplyCrates"));
        String avatar = config.getString("discord.webhook.avatar-url", "");
        if (avatar != null && !avatar.isEmpty())
            body.addProperty("avatar_url", avatar);
        // A non-null title means use-embed was on; then only the embed is sent and the plain
        // message is left out.
        if (title != null) {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            embed.addProperty("description", description);
            try {
                // "#D488FF" loses its '#' and parses as hex D488FF, giving 13928703, the integer
                // colour form the webhook JSON carries.
                embed.addProperty("color", Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16));
            } catch (Exception ignored) {
                // A colour that does not parse leaves the embed without one, as in DiscordSRVHook.
            }
            JsonObject footerJson = new JsonObject();
            footerJson.addProperty("text", footer);
            embed.add("footer", footerJson);
            JsonArray fieldsJson = new JsonArray();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("name", field.getKey());
                f.addProperty("value", field.getValue());
                // Fields are marked inline so short values such as the drop time sit side by side.
                f.addProperty("inline", true);
                fieldsJson.add(f);
            }
            embed.add("fields", fieldsJson);
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            body.add("embeds", embeds);
        } else {
            body.addProperty("content", message);
        }

        // The HTTP call runs off the main thread, and body and url are fixed before the task
        // starts, so no config is read there.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Any status of 300 or above is logged with its code; the response body is not
                // read.
                if (response.statusCode() >= 300)
                    plugin.getLogger().warning("Discord webhook answered HTTP " + response.statusCode());
            } catch (Exception e) {
                plugin.getLogger().warning("Could not send Discord webhook: " + e);
            }
        });
    }

    /**
     * Each key is replaced everywhere in turn, so a value that itself contains a later placeholder
     * would also be replaced.
     */
    private static String fill(String text, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace(value.getKey(), value.getValue());
        }
        return text;
    }
}
