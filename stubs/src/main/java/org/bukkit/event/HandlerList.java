// Stand-in for Paper's org.bukkit.event.HandlerList API: the listeners of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is kept twice and runs twice here, while Bukkit throws
        // IllegalStateException for the duplicate.
        handlers.add(listener);
        baked = null;
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> sorted = new ArrayList<>(handlers);
            sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
            baked = sorted.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll() {
        synchronized (ALL) {
            for (HandlerList h : ALL) {
                synchronized (h) {
                    h.handlers.clear();
                    h.baked = null;
                }
            }
        }
    }
}
