// Stand-in for Paper's org.bukkit.event.HandlerList: one list of every registered handler, for all event types.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    /** Registers each public method of the listener that has @EventHandler and takes one event. */
    public static void register(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // Listeners may be classes that are not public.
                method.setAccessible(true);
                HANDLERS.add(new Handler(plugin, listener, method, handler.priority()));
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin == plugin);
    }

    /** Runs the handlers that take this event, lowest priority first; a failing handler is logged and the rest still run. */
    public static <T extends Event> T call(T event) {
        HANDLERS.stream().filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).forEach(h -> {
                    try {
                        h.method.invoke(h.listener, event);
                    } catch (ReflectiveOperationException e) {
                        Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                                + " to " + h.plugin.getName(), e.getCause() == null ? e : e.getCause());
                    }
                });
        return event;
    }
}
