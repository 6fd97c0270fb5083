// Stand-in for Paper's org.bukkit.event.player.AsyncPlayerChatEvent API (only the members SupplyCrates calls).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Holds a player and a fixed message, without Bukkit's async flag, format, recipients or setter.
 */
public class AsyncPlayerChatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String message;
    private boolean cancel;

    public AsyncPlayerChatEvent(Player who, String message) {
        this.player = who;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
