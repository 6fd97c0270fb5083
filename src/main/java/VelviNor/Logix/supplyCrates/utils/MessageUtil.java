package VelviNor.Logix.supplyCrates.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Turns the plugin's MiniMessage strings (hex colour tags such as <#D488FF>, line breaks as \n)
 * into components, and sends them.
 */
public class MessageUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final String PLAIN = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    public static Component parse(String text) {
        return MINI_MESSAGE.deserialize(text);
    }

    public static void send(CommandSender sender, String text) {
        sender.sendMessage(parse(text));
    }

    /**
     * Letters become small capitals in either case; every other character stays as it is.
     */
    public static String toSmallCaps(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = PLAIN.indexOf(Character.toLowerCase(c));
            sb.append(i >= 0 ? SMALL_CAPS.charAt(i) : c);
        }
        return sb.toString();
    }
}
