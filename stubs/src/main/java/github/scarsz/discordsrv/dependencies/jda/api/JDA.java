// Stand-in for JDA's JDA as DiscordSRV relocates it (only the members SupplyCrates calls).
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

public interface JDA {
    TextChannel getTextChannelById(String id);
}
