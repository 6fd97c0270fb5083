// Stand-in for Skript's ch.njol.skript.lang.Expression (only the members SupplyCrates calls).
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public interface Expression<T> extends SyntaxElement {
    T getSingle(Event e);

    boolean isSingle();

    Class<? extends T> getReturnType();

    String toString(Event e, boolean debug);
}
