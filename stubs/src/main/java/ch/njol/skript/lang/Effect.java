// Stand-in for Skript's ch.njol.skript.lang.Effect (only the members SupplyCrates calls).
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class Effect extends TriggerItem implements SyntaxElement {
    protected abstract void execute(Event e);

    public abstract String toString(Event e, boolean debug);

    @Override
    protected final boolean run(Event e) {
        execute(e);
        return true;
    }
}
