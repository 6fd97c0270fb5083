// Stand-in for Paper's org.bukkit.event.EventException API.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
