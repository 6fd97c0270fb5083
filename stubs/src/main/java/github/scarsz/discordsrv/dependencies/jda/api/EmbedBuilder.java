// Stand-in for JDA's EmbedBuilder as DiscordSRV relocates it (only the members SupplyCrates calls).
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

public class EmbedBuilder {
    private String title;
    private CharSequence description;
    private int color = -1;
    private String footer;
    private final StringBuilder fields = new StringBuilder();

    public EmbedBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public EmbedBuilder setDescription(CharSequence description) {
        this.description = description;
        return this;
    }

    public EmbedBuilder setColor(int color) {
        this.color = color & 0xFFFFFF;
        return this;
    }

    /**
     * Drops the icon URL, which JDA keeps.
     */
    public EmbedBuilder setFooter(String text, String iconUrl) {
        this.footer = text;
        return this;
    }

    public EmbedBuilder addField(String name, String value, boolean inline) {
        fields.append('\n').append(name).append(": ").append(value);
        return this;
    }

    /**
     * No check for an empty embed, unlike JDA, which throws IllegalStateException.
     */
    public MessageEmbed build() {
        return new MessageEmbed("title: " + title + (description == null ? "" : "\ndescription: " + description)
                + (color < 0 ? "" : String.format("\ncolor: #%06X", color))
                + (footer == null ? "" : "\nfooter: " + footer) + fields);
    }
}
