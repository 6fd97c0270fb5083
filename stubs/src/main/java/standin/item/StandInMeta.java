// Stand-in server: ItemMeta implementation (plus skull, firework and enchanted-book metas); its state is one JSON object.
package standin.item;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInMeta implements ItemMeta {
    static final GsonComponentSerializer GSON = GsonComponentSerializer.gson();

    /** name, lore, model, unbreakable, enchants, flags, attributes, profile, power, effects, stored. */
    JsonObject json = new JsonObject();
    private final StandInDataContainer data = new StandInDataContainer();

    StandInMeta() {
    }

    /** A fresh, empty meta of the kind Paper gives for this material. */
    public static StandInMeta of(Material material) {
        // Only player heads, firework rockets and enchanted books get their own meta kind here.
        // Paper gives specific metas for many more materials, such as potions and leather armor.
        return switch (material) {
            case PLAYER_HEAD -> new Skull();
            case FIREWORK_ROCKET -> new Firework();
            case ENCHANTED_BOOK -> new Book();
            default -> new StandInMeta();
        };
    }

    /** A meta of the kind for this material holding what toJson() gave. */
    public static StandInMeta of(Material material, JsonObject state) {
        StandInMeta m = of(material);
        m.json = state.deepCopy();
        JsonElement d = m.json.remove("data");
        if (d != null) m.data.read(d.getAsJsonObject());
        return m;
    }

    /** The whole state (a copy), persistent data under "data". */
    public JsonObject toJson() {
        JsonObject o = json.deepCopy();
        if (!data.isEmpty()) o.add("data", data.toJson());
        return o;
    }

    public boolean isEmpty() {
        return json.size() == 0 && data.isEmpty();
    }

    public StandInMeta copy() {
        return of(this instanceof Skull ? Material.PLAYER_HEAD : this instanceof Firework ? Material.FIREWORK_ROCKET
                : this instanceof Book ? Material.ENCHANTED_BOOK : Material.STONE, toJson());
    }

    void put(String field, JsonElement value) {
        if (value == null) json.remove(field);
        else json.add(field, value);
    }

    JsonArray array(String field) {
        if (!json.has(field)) json.add(field, new JsonArray());
        return json.getAsJsonArray(field);
    }

    boolean level(String field, Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (ench == null) throw new IllegalArgumentException("Enchantment cannot be null");
        // Without ignoreLevelRestriction, only a level below 1 is refused. Bukkit also refuses any
        // level outside the enchantment's start-to-max range.
        if (!ignoreLevelRestriction && level < 1) return false;
        if (!json.has(field)) json.add(field, new JsonObject());
        JsonElement old = json.getAsJsonObject(field).get(ench.getKey().toString());
        json.getAsJsonObject(field).addProperty(ench.getKey().toString(), level);
        return old == null || old.getAsInt() != level;
    }

    @Override
    public void displayName(Component displayName) {
        put("name", displayName == null ? null : GSON.serializeToTree(displayName));
    }

    @Override
    public boolean hasLore() {
        return json.has("lore");
    }

    @Override
    public List<Component> lore() {
        if (!json.has("lore")) return null;
        List<Component> out = new ArrayList<>();
        json.getAsJsonArray("lore").forEach(e -> out.add(GSON.deserializeFromTree(e)));
        return out;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        JsonArray a = new JsonArray();
        if (lore != null) lore.forEach(c -> a.add(GSON.serializeToTree(c)));
        put("lore", a.isEmpty() ? null : a);
    }

    @Override
    public void setCustomModelData(Integer data) {
        put("model", data == null ? null : new JsonPrimitive(data));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return level("enchants", ench, level, ignoreLevelRestriction);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag f : itemFlags) {
            if (!array("flags").contains(new JsonPrimitive(f.name()))) array("flags").add(f.name());
        }
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        put("unbreakable", unbreakable ? new JsonPrimitive(true) : null);
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        if (attribute == null || modifier == null) throw new IllegalArgumentException("Attribute and AttributeModifier cannot be null");
        JsonObject m = new JsonObject();
        m.addProperty("attribute", attribute.name());
        m.addProperty("uuid", modifier.getUniqueId().toString());
        m.addProperty("name", modifier.getName());
        m.addProperty("amount", modifier.getAmount());
        m.addProperty("operation", modifier.getOperation().name());
        if (modifier.getSlot() != null) m.addProperty("slot", modifier.getSlot().name());
        for (JsonElement e : array("attributes")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("attribute").equals(m.get("attribute")) && o.get("uuid").equals(m.get("uuid"))) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + m);
            }
        }
        array("attributes").add(m);
        return true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInMeta m && m.getClass() == getClass() && m.toJson().equals(toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    static final class Skull extends StandInMeta implements SkullMeta {
        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            JsonObject p = null;
            if (profile != null) {
                p = new JsonObject();
                if (profile.getId() != null) p.addProperty("id", profile.getId().toString());
                if (profile.getName() != null) p.addProperty("name", profile.getName());
                for (ProfileProperty pp : profile.getProperties()) p.addProperty(pp.getName(), pp.getValue());
            }
            put("profile", p);
        }
    }

    static final class Firework extends StandInMeta implements FireworkMeta {
        @Override
        public void addEffect(FireworkEffect effect) {
            if (effect == null) throw new IllegalArgumentException("Effect cannot be null");
            JsonObject e = new JsonObject();
            e.addProperty("type", effect.getType().name());
            e.add("colors", colors(effect.getColors()));
            e.add("fade", colors(effect.getFadeColors()));
            if (effect.hasFlicker()) e.addProperty("flicker", true);
            array("effects").add(e);
        }

        @Override
        public List<FireworkEffect> getEffects() {
            List<FireworkEffect> out = new ArrayList<>();
            if (json.has("effects")) for (JsonElement e : json.getAsJsonArray("effects")) {
                JsonObject o = e.getAsJsonObject();
                out.add(FireworkEffect.builder().with(FireworkEffect.Type.valueOf(o.get("type").getAsString()))
                        .withColor(colors(o.getAsJsonArray("colors"))).withFade(colors(o.getAsJsonArray("fade")))
                        .flicker(o.has("flicker")).build());
            }
            return out;
        }

        private static Color[] colors(JsonArray a) {
            Color[] out = new Color[a.size()];
            for (int i = 0; i < out.length; i++) {
                int v = Integer.parseUnsignedInt(a.get(i).getAsString().substring(1), 16);
                out[i] = Color.fromARGB(v >>> 24, v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF);
            }
            return out;
        }

        @Override
        public int getPower() {
            return json.has("power") ? json.get("power").getAsInt() : 0;
        }

        private static JsonArray colors(List<Color> colors) {
            JsonArray a = new JsonArray();
            colors.forEach(c -> a.add(String.format("#%08X", c.asARGB())));
            return a;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255: " + power);
            put("power", power == 0 ? null : new JsonPrimitive(power));
        }
    }

    static final class Book extends StandInMeta implements EnchantmentStorageMeta {
        @Override
        public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            return level("stored", ench, level, ignoreLevelRestriction);
        }
    }
}
