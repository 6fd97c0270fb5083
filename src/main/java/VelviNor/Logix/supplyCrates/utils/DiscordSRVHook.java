package VelviNor.Logix.supplyCrates.utils;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.Map;

/**
 * Static helper that posts announcements through DiscordSRV; every call is a no-op returning false
 * while the DiscordSRV plugin is not available.
 */
public class DiscordSRVHook {

    /**
     * Invia un annuncio tramite DiscordSRV in un canale testuale specificato.
     * Supporta sia il "GameChannel" di DiscordSRV (come "global") sia il vero ID
     * del canale testuale di Discord.
     */
    public static boolean sendAnnouncement(String channelName, String textMessage, String title, String description,
            String hexColor, String footer, Map<String, String> fields) {
        DiscordSRV srv = DiscordSRV.getPlugin();
        if (srv == null)
            return false;

        // Cerca il canale per nome del GameChannel o, se numerico, per ID
        TextChannel channel = null;
        if (channelName != null && !channelName.isEmpty()) {
            channel = srv.getDestinationTextChannelForGameChannelName(channelName);
            // The ID lookup runs only when no game channel matched and the name is all digits. It
            // also needs JDA to be connected, since getJda() can be null.
            if (channel == null && channelName.matches("\\d+") && srv.getJda() != null) {
                channel = srv.getJda().getTextChannelById(channelName);
            }
        }
        if (channel == null) {
            channel = srv.getMainTextChannel(); // fallback al canale principale se non trovato
        }

        // Neither the requested nor the main channel exists, so nothing is sent.
        if (channel == null)
            return false;

        // Se c'è un titolo, si usa un Embed
        if (title != null && !title.isEmpty()) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle(title);

            if (description != null && !description.isEmpty()) {
                embed.setDescription(description);
            }

            if (hexColor != null && !hexColor.isEmpty()) {
                try {
                    // The leading '#' is optional: "#FF8800" and "FF8800" both give 0xFF8800. A
                    // colour that does not parse is skipped, and the embed goes out without one.
                    String hex = hexColor.startsWith("#") ? hexColor.substring(1) : hexColor;
                    embed.setColor(Integer.parseInt(hex, 16));
                } catch (Exception ignored) {
                }
            }

            if (footer != null && !footer.isEmpty()) {
                embed.setFooter(footer, null);
            }

            if (fields != null) {
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    embed.addField(entry.getKey(), entry.getValue(), true);
                }
            }

            // queue() sends asynchronously, so true only means the message was queued.
            channel.sendMessageEmbeds(embed.build()).queue();
            return true;
        }

        // Fallback su inviare solo del semplice testo se nessun titolo è fornito
        if (textMessage != null && !textMessage.isEmpty()) {
            channel.sendMessage(textMessage).queue();
            return true;
        }

        return false;
    }
}
