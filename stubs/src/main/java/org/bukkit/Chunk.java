// Stand-in for Paper's org.bukkit.Chunk API (only the members SupplyCrates calls).
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isForceLoaded();

    void setForceLoaded(boolean forced);

    Entity[] getEntities();
}
