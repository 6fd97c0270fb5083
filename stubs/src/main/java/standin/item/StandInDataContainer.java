// Stand-in server: the PersistentDataContainer behind item metas and entities (values kept as their primitive objects).
package standin.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value cannot be null");
        // The value is stored exactly as given rather than converted through type.toPrimitive as
        // Bukkit does. As a result, only types whose complex class is their primitive class can be
        // set.
        if (!type.getPrimitiveType().isInstance(value)) throw new IllegalArgumentException("Value " + value + " is not a " + type.getPrimitiveType().getSimpleName());
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        // The stored object is cast to the complex type instead of being converted through
        // type.fromPrimitive as in Bukkit. A type whose complex class differs from its primitive
        // class therefore throws here.
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = has(key, type) ? get(key, type) : null;
        return v != null ? v : defaultValue;
    }

    /** Read-only view of every key and value (for printing). */
    public Map<NamespacedKey, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        values.forEach((k, v) -> {
            JsonObject e = new JsonObject();
            e.addProperty("t", v.getClass().getSimpleName());
            e.add("v", v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(v.toString()));
            o.add(k.toString(), e);
        });
        return o;
    }

    public void read(JsonObject o) {
        values.clear();
        for (Map.Entry<String, com.google.gson.JsonElement> e : o.entrySet()) {
            JsonObject t = e.getValue().getAsJsonObject();
            JsonPrimitive v = t.getAsJsonPrimitive("v");
            Object value = switch (t.get("t").getAsString()) {
                case "Byte" -> v.getAsByte();
                case "Integer" -> v.getAsInt();
                case "Double" -> v.getAsDouble();
                default -> v.getAsString();
            };
            values.put(NamespacedKey.fromString(e.getKey()), value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
