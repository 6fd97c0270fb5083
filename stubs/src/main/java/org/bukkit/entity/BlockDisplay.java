// Stand-in for Paper's org.bukkit.entity.BlockDisplay API (only the members SupplyCrates calls).
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
    BlockData getBlock();

    void setBlock(BlockData block);
}
