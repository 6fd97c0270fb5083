// Stand-in for Paper's org.bukkit.event.world.EntitiesLoadEvent API (only the members SupplyCrates calls).
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Holds a chunk and the given entity list, returned as is.
 */
public class EntitiesLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = entities;
    }

    public Chunk getChunk() { return chunk; }

    public List<Entity> getEntities() { return entities; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
