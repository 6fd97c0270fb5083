// Stand-in for Paper's org.bukkit.metadata.FixedMetadataValue API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * Holds a value; non-numeric text makes asInt throw, unlike Bukkit's 0.
 */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owner = owningPlugin;
        this.value = value;
    }

    @Override
    public int asInt() {
        return value instanceof Number n ? n.intValue() : value instanceof String s ? Integer.parseInt(s) : 0;
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owner;
    }
}
