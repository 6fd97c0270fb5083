// Stand-in server: the Skript plugin; keeps registered syntax, prints events with expression values, runs effects.
package standin.plugins;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser.ParseResult;
import ch.njol.skript.lang.TriggerItem;
import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.skript.util.Timespan;
import ch.njol.util.Kleenean;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInServer;

/**
 * Each registered event prints one console line that evaluates every registered expression against
 * it. The skript console command builds one registered effect from typed argument words and runs
 * it, with no script parsing.
 */
public class SkriptStandIn extends JavaPlugin implements Listener {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(-?)(\\w+)%");
    private static SkriptStandIn current;
    private final Map<Class<? extends Event>, String> events = new LinkedHashMap<>();
    private final Map<Class<?>, String> expressions = new LinkedHashMap<>();
    private final Map<Class<?>, String> effects = new LinkedHashMap<>();
    private String lastError;

    public static SkriptStandIn get() {
        if (current == null)
            throw new IllegalStateException("Skript is not enabled");
        return current;
    }

    public static void error(String message) {
        if (current != null)
            current.lastError = message;
    }

    @Override
    public void onEnable() {
        current = this;
        StandInServer.get().addConsoleCommand("skript", this::runEffect);
    }

    @Override
    public void onDisable() {
        current = null;
    }

    public void addEvent(String name, Class<? extends Event> type) {
        if (events.putIfAbsent(type, name) == null)
            Bukkit.getPluginManager().registerEvent(type, this, EventPriority.MONITOR, (l, e) -> {
                if (type.isInstance(e) && !(e instanceof Cancellable c && c.isCancelled()))
                    fire(name, type, e);
            }, this);
    }

    public void addSyntax(Class<?> c, String pattern) {
        (Effect.class.isAssignableFrom(c) ? effects : expressions).putIfAbsent(c, pattern);
    }

    @SuppressWarnings("unchecked")
    private void fire(String name, Class<? extends Event> type, Event e) {
        StringBuilder line = new StringBuilder("[Skript] " + name + ":");
        ParserInstance parser = ParserInstance.get();
        for (Map.Entry<Class<?>, String> x : expressions.entrySet()) {
            parser.setCurrentEvents(new Class[] {type});
            try {
                Expression<?> expr = (Expression<?>) x.getKey().getDeclaredConstructor().newInstance();
                Expression<?>[] none = new Expression<?>[0];
                // Each expression is built with no sub-expressions and pattern index 0, so one
                // that needs arguments is left off the line; real Skript passes the parsed
                // sub-expressions and the matched pattern index.
                if (expr.init(none, 0, Kleenean.FALSE, new ParseResult(x.getValue(), none)))
                    line.append(' ').append(expr.toString(e, false)).append('=').append(text(expr.getSingle(e)));
            } catch (ReflectiveOperationException ex) {
                line.append(' ').append(x.getValue()).append("=<error ").append(ex).append('>');
            } finally {
                parser.setCurrentEvents(null);
            }
        }
        StandInServer.get().print(line.toString());
    }

    private void runEffect(List<String> args) {
        try {
            if (effects.isEmpty())
                throw new IllegalArgumentException("no effect registered");
            Deque<String> in = new ArrayDeque<>(args);
            Map.Entry<Class<?>, String> chosen = effects.entrySet().iterator().next();
            for (Map.Entry<Class<?>, String> x : effects.entrySet())
                if (!in.isEmpty() && x.getValue().startsWith(in.peek() + " ")) {
                    chosen = x;
                    in.pop();
                    break;
                }
            Matcher m = PLACEHOLDER.matcher(chosen.getValue());
            List<Expression<?>> exprs = new java.util.ArrayList<>();
            while (m.find()) {
                String type = m.group(2);
                // Running out of words, or a lone "-", leaves an optional %-type% placeholder
                // empty, passed to the effect as null.
                if (in.isEmpty() || in.peek().equals("-")) {
                    if (m.group(1).isEmpty())
                        throw new IllegalArgumentException("missing %" + type + "%");
                    in.poll();
                    exprs.add(null);
                    continue;
                }
                Object value = switch (type) {
                    case "location" -> new Location(Bukkit.getWorld("world"), num(in), num(in), num(in));
                    case "string" -> in.pop();
                    // Timespans are read as seconds, so 2.5 becomes 2500 milliseconds.
                    case "timespan" -> new Timespan((long) (num(in) * 1000));
                    case "number" -> num(in);
                    case "boolean" -> bool(in.pop());
                    default -> throw new IllegalArgumentException("unsupported %" + type + "%");
                };
                exprs.add(new Literal<>(value));
            }
            if (!in.isEmpty())
                throw new IllegalArgumentException("too many values: " + in);
            Effect effect = (Effect) chosen.getKey().getDeclaredConstructor().newInstance();
            Expression<?>[] array = exprs.toArray(new Expression<?>[0]);
            lastError = null;
            ParserInstance.get().setCurrentEvents(null);
            // The parse result carries the raw argument words joined by spaces, not a matched
            // script line.
            if (!effect.init(array, 0, Kleenean.FALSE, new ParseResult(String.join(" ", args), array)))
                throw new IllegalArgumentException(lastError != null ? lastError : "the effect refused these values");
            TriggerItem.walk(effect, new Event() {
                @Override
                public HandlerList getHandlers() {
                    return null;
                }
            });
            StandInServer.get().print("[Skript] ran: " + effect.toString(null, false));
        } catch (Exception ex) {
            StandInServer.get().print("[Skript] error: "
                    + (ex instanceof IllegalArgumentException && ex.getMessage() != null ? ex.getMessage() : ex));
        }
    }

    private static double num(Deque<String> in) {
        String s = in.poll();
        if (s == null)
            throw new IllegalArgumentException("missing value");
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("bad number: " + s);
        }
    }

    private static boolean bool(String s) {
        if (!s.equals("true") && !s.equals("false"))
            throw new IllegalArgumentException("bad boolean: " + s);
        return s.equals("true");
    }

    static String text(Object v) {
        if (v instanceof Location l)
            return (l.getWorld() == null ? "null" : l.getWorld().getName()) + " " + l.getX() + " " + l.getY() + " "
                    + l.getZ();
        if (v instanceof Player p)
            return p.getName();
        return v == null ? "<none>" : String.valueOf(v);
    }

    private static final class Literal<T> extends SimpleExpression<T> {
        private final T value;

        Literal(T value) {
            this.value = value;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected T[] get(Event e) {
            return (T[]) new Object[] {value};
        }

        @Override
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, ParseResult parseResult) {
            return true;
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends T> getReturnType() {
            return (Class<? extends T>) value.getClass();
        }

        @Override
        public String toString(Event e, boolean debug) {
            return text(value);
        }
    }
}
