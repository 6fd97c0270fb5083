// Stand-in for Skript's ch.njol.skript.Skript (only the members SupplyCrates calls).
package ch.njol.skript;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptEvent;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;
import standin.plugins.SkriptStandIn;

public final class Skript {
    private Skript() {
    }

    public static SkriptAddon registerAddon(JavaPlugin p) {
        SkriptStandIn.get();
        return new SkriptAddon(p);
    }

    public static <E extends SkriptEvent> void registerEvent(String name, Class<E> c, Class<? extends Event> event,
            String... patterns) {
        SkriptStandIn.get().addEvent(name, event);
    }

    public static <E extends Expression<T>, T> void registerExpression(Class<E> c, Class<T> returnType,
            ExpressionType type, String... patterns) {
        // Only patterns[0] is kept, here and in registerEffect, unlike Skript, which registers
        // every pattern given.
        SkriptStandIn.get().addSyntax(c, patterns[0]);
    }

    public static <E extends Effect> void registerEffect(Class<E> c, String... patterns) {
        SkriptStandIn.get().addSyntax(c, patterns[0]);
    }

    public static void error(String error) {
        SkriptStandIn.error(error);
    }
}
