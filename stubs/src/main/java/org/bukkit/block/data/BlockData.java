// Stand-in for Paper's org.bukkit.block.data.BlockData API (only the members SupplyCrates and the console use).
package org.bukkit.block.data;

public interface BlockData {
    String getAsString();
}
