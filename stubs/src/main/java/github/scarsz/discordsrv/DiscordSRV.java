// Stand-in for DiscordSRV's github.scarsz.discordsrv.DiscordSRV (only the members SupplyCrates calls).
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Abstract, unlike the real plugin class, so a subclass supplies these getters.
 */
public abstract class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    @Override
    public void onEnable() {
        plugin = this;
    }

    @Override
    public void onDisable() {
        plugin = null;
    }

    public abstract TextChannel getDestinationTextChannelForGameChannelName(String gameChannelName);

    public abstract JDA getJda();

    public abstract TextChannel getMainTextChannel();
}
