// Stand-in for JDA's MessageEmbed as DiscordSRV relocates it; toString gives the stand-in's printed lines.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class MessageEmbed {
    private final String text;

    public MessageEmbed(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
