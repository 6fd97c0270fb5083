// Stand-in for Skript's ch.njol.skript.lang.util.SimpleExpression (only the members SupplyCrates calls).
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;
import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {
    protected abstract T[] get(Event e);

    @Override
    public T getSingle(Event e) {
        T[] all = get(e);
        return all == null || all.length == 0 ? null : all[0];
    }
}
