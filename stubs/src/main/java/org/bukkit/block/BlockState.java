// Stand-in for Paper's org.bukkit.block.BlockState API (only the members SupplyCrates calls).
package org.bukkit.block;

public interface BlockState {
    boolean update();
}
