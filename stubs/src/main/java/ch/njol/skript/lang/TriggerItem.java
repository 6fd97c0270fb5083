// Stand-in for Skript's ch.njol.skript.lang.TriggerItem (only what Effect needs to run).
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class TriggerItem {
    protected abstract boolean run(Event e);

    public static boolean walk(TriggerItem start, Event e) {
        return start.run(e);
    }
}
