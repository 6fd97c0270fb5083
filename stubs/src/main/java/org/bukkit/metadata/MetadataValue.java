// Stand-in for Paper's org.bukkit.metadata.MetadataValue API (only the members SupplyCrates calls).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    int asInt();

    String asString();

    Plugin getOwningPlugin();
}
