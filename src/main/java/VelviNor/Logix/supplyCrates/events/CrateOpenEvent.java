/*
 * Cancellable Bukkit event raised for a player opening a crate. It carries the player, the crate
 * location and its loot table key. The values are fixed at construction, and only the cancel flag
 * can change afterwards. A single static handler list backs both handler accessors.
 */
package VelviNor.Logix.supplyCrates.events;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class CrateOpenEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Location location;
    private final NamespacedKey lootTable;
    /**
     * Defaults to false, so the open proceeds unless a listener cancels it.
     */
    private boolean cancelled = false;

    public CrateOpenEvent(Player player, @NotNull Location location, NamespacedKey lootTable) {
        this.player = player;
        this.location = location;
        this.lootTable = lootTable;
    }

    public Player getPlayer() {
        return player;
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
     * Bukkit locates this static method by reflection when it registers listeners for this event
     * type.
     */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
