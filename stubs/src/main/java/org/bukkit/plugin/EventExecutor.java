// Stand-in for Paper's org.bukkit.plugin.EventExecutor API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/**
 * Runs a listener's handler.
 */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
