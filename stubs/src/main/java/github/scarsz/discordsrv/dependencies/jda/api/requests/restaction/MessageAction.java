// Stand-in for JDA's MessageAction as DiscordSRV relocates it (only the members SupplyCrates calls).
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

public interface MessageAction {
    void queue();
}
