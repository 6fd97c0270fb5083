// Stand-in for Paper's org.bukkit.event.player.PlayerToggleSneakEvent API (only the members SupplyCrates calls).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Holds the player and the sneak state it is toggling to, with a plain cancel flag.
 */
public class PlayerToggleSneakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final boolean sneaking;
    private boolean cancel;

    public PlayerToggleSneakEvent(Player player, boolean isSneaking) {
        this.player = player;
        this.sneaking = isSneaking;
    }

    public Player getPlayer() { return player; }

    public boolean isSneaking() { return sneaking; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
