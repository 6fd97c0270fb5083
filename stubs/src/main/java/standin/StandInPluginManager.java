// Stand-in server: the PluginManager; @EventHandler methods found by reflection, events called by priority.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Locale;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

final class StandInPluginManager implements PluginManager {
    final Map<String, Plugin> plugins = new LinkedHashMap<>();

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled())
                continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                StandInServer.get().print("[Server] Could not pass event " + event.getEventName() + " to "
                        + l.getPlugin().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            handlers(type).register(new RegisteredListener(listener, (l, e) -> {
                if (!type.isInstance(e))
                    return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            }, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, false));
    }

    /** The static getHandlerList() of the event class or its nearest superclass that has one. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
