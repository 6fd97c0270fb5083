/*
 * Cancellable Bukkit event holding the target location and loot table key of a crate spawn. Both
 * values are final, and the cancel flag is the only mutable state. A shared static handler list
 * serves both handler accessors.
 */
package VelviNor.Logix.supplyCrates.events;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Called when a supply crate is about to spawn.
 */
public class CrateSpawnEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location location;
    private final NamespacedKey lootTable;
    /**
     * False by default, so a listener has to opt in to cancelling the spawn.
     */
    private boolean cancelled = false;

    public CrateSpawnEvent(@NotNull Location location, NamespacedKey lootTable) {
        this.location = location;
        this.lootTable = lootTable;
    }

    public @NotNull Location getLocation() {
        return location;
    }

    public NamespacedKey getLootTable() {
        return lootTable;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Required static counterpart of getHandlers, which Bukkit calls when registering listeners.
     */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
