// Stand-in for Skript's ch.njol.skript.lang.parser.ParserInstance (only the members SupplyCrates calls).
package ch.njol.skript.lang.parser;

import org.bukkit.event.Event;

public final class ParserInstance {
    private static final ThreadLocal<ParserInstance> INSTANCE = ThreadLocal.withInitial(ParserInstance::new);
    private Class<? extends Event>[] currentEvents;

    public static ParserInstance get() {
        return INSTANCE.get();
    }

    public void setCurrentEvents(Class<? extends Event>[] currentEvents) {
        this.currentEvents = currentEvents;
    }

    @SafeVarargs
    public final boolean isCurrentEvent(Class<? extends Event>... events) {
        if (currentEvents == null)
            return false;
        for (Class<? extends Event> current : currentEvents)
            for (Class<? extends Event> e : events)
                if (e.isAssignableFrom(current))
                    return true;
        return false;
    }
}
