// Stand-in for JDA's TextChannel as DiscordSRV relocates it (only the members SupplyCrates calls).
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

public interface TextChannel {
    MessageAction sendMessage(CharSequence text);

    MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other);
}
