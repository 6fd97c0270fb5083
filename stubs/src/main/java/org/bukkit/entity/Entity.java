// Stand-in for Paper's org.bukkit.entity.Entity API (only the members SupplyCrates calls; metadata is Metadatable's).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    void setVelocity(Vector velocity);

    boolean isOnGround();

    void setInvulnerable(boolean flag);

    void setGlowing(boolean flag);

    void remove();

    boolean isValid();

    boolean isDead();

    PersistentDataContainer getPersistentDataContainer();

    void setMetadata(String key, MetadataValue value);

    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);

    void removeMetadata(String key, Plugin owningPlugin);
}
