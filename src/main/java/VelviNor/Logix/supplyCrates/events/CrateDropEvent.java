/*
 * Cancellable Bukkit event that describes a crate drop through its location, loot table key, drop
 * time and plane flag. Every field except the cancel flag is final and set once in the
 * constructor. One static handler list is returned by both getHandlers and getHandlerList, as
 * Bukkit's event registration requires.
 */
package VelviNor.Logix.supplyCrates.events;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class CrateDropEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Location location;
    private final NamespacedKey lootTable;
    private final int dropTime;
    private final boolean plane;
    /**
     * Starts false, so the drop goes ahead unless a listener calls setCancelled(true).
     */
    private boolean cancelled = false;

    public CrateDropEvent(@NotNull Location location, NamespacedKey lootTable, int dropTime, boolean plane) {
        this.location = location;
        this.lootTable = lootTable;
        this.dropTime = dropTime;
        this.plane = plane;
    }

    public @NotNull Location getLocation() {
        return location;
    }

    public NamespacedKey getLootTable() {
        return lootTable;
    }

    public int getDropTime() {
        return dropTime;
    }

    public boolean isPlane() {
        return plane;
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
     * The static accessor is what Bukkit looks up when listeners register for this event class.
     */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
