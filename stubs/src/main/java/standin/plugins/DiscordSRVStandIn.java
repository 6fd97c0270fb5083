// Stand-in server: the DiscordSRV plugin; game channel `global` (also the main channel), numeric ids, prints sends.
package standin.plugins;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import standin.StandInServer;

public class DiscordSRVStandIn extends DiscordSRV {
    private final TextChannel global = channel("global");

    @Override
    public TextChannel getDestinationTextChannelForGameChannelName(String gameChannelName) {
        return "global".equals(gameChannelName) ? global : null;
    }

    @Override
    public JDA getJda() {
        // Any all-digit id yields a printing channel, unlike JDA, which returns null for an
        // unknown id and rejects a non-numeric one; here a non-numeric id gives null.
        return id -> id != null && id.matches("\\d+") ? channel(id) : null;
    }

    @Override
    public TextChannel getMainTextChannel() {
        return global;
    }

    private static TextChannel channel(String name) {
        return new TextChannel() {
            @Override
            public MessageAction sendMessage(CharSequence text) {
                return () -> print(name, text);
            }

            @Override
            public MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other) {
                return () -> {
                    print(name, embed);
                    for (MessageEmbed e : other)
                        print(name, e);
                };
            }
        };
    }

    private static void print(String channel, Object text) {
        for (String line : String.valueOf(text).split("\n", -1))
            StandInServer.get().print("[DiscordSRV #" + channel + "] " + line);
    }
}
