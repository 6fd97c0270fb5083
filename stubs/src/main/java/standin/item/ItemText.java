// Stand-in server: plain-text description of an item for the console, e.g. DIAMOND x3 name="Shiny" lore=["a","b"].
package standin.item;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.ItemStack;

public final class ItemText {
    private ItemText() {
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static String plain(JsonElement c) {
        return '"' + plain(StandInMeta.GSON.deserializeFromTree(c)) + '"';
    }

    /** MATERIAL xAMOUNT, then name, lore, data and whatever else the meta holds (as its JSON). */
    public static String describe(ItemStack item) {
        if (item == null) return "AIR x0";
        StringBuilder sb = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (!item.hasItemMeta()) return sb.toString();
        StandInMeta meta = (StandInMeta) item.getItemMeta();
        for (Map.Entry<String, JsonElement> e : meta.toJson().entrySet()) {
            sb.append(' ').append(e.getKey()).append('=');
            switch (e.getKey()) {
                case "name" -> sb.append(plain(e.getValue()));
                case "lore" -> {
                    StringBuilder lore = new StringBuilder();
                    e.getValue().getAsJsonArray().forEach(c -> lore.append(lore.length() == 0 ? "" : ",").append(plain(c)));
                    sb.append('[').append(lore).append(']');
                }
                case "attributes" -> {
                    StringBuilder mods = new StringBuilder();
                    for (JsonElement m : e.getValue().getAsJsonArray()) {
                        JsonObject o = m.getAsJsonObject();
                        mods.append(mods.length() == 0 ? "" : ",").append(o.get("attribute").getAsString()).append(' ')
                                .append(o.get("operation").getAsString()).append(' ').append(o.get("amount").getAsDouble())
                                .append(o.has("slot") ? " " + o.get("slot").getAsString() : "");
                    }
                    sb.append('[').append(mods).append(']');
                }
                case "data" -> sb.append(((StandInDataContainer) meta.getPersistentDataContainer()).values());
                default -> sb.append(e.getValue());
            }
        }
        return sb.toString();
    }
}
