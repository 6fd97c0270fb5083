// Stand-in for Paper's org.bukkit.inventory.ItemStack (only the members SupplyCrates and the stand-in call).
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.ItemText;
import standin.item.StandInMeta;

/**
 * Keeps a type, amount and optional meta whose JSON form decides similarity and hashing;
 * getItemMeta hands out a copy that editMeta or setItemMeta writes back, and serializeAsBytes
 * writes that JSON as UTF-8 text, not the server's NBT bytes.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemStack subtract(int qty) {
        setAmount(Math.max(0, amount - qty));
        return this;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (of the kind for this material), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInMeta.of(type) : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        meta = StandInMeta.of(type, ((StandInMeta) itemMeta).toJson());
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        consumer.accept(m);
        return setItemMeta(m);
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || other.type == type && metaJson().equals(other.metaJson()));
    }

    private JsonObject metaJson() {
        return meta == null ? new JsonObject() : meta.toJson();
    }

    public byte[] serializeAsBytes() {
        JsonObject o = new JsonObject();
        o.addProperty("type", type.name());
        o.addProperty("amount", amount);
        if (hasItemMeta()) o.add("meta", meta.toJson());
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads back only the JSON that serializeAsBytes writes, so bytes from Paper's NBT serializer
     * fail to parse here.
     */
    public static ItemStack deserializeBytes(byte[] bytes) {
        JsonObject o = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        ItemStack item = new ItemStack(Material.valueOf(o.get("type").getAsString()), o.get("amount").getAsInt());
        if (o.has("meta")) item.meta = StandInMeta.of(item.type, o.getAsJsonObject("meta"));
        return item;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + amount) * 31 + metaJson().hashCode();
    }

    @Override
    public String toString() {
        return "ItemStack{" + ItemText.describe(this) + "}";
    }
}
