// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Set<String> enabled;
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Class<? extends Event> type, Listener listener, EventExecutor executor) {
    }

    /** Names in enabled count as enabled plug-ins; the server keeps the set. */
    public PluginManager(Set<String> enabled) {
        this.enabled = enabled;
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    /** Registers every @EventHandler method of the listener. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                // The listener's class need not be public.
                method.setAccessible(true);
                registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, EventPriority.NORMAL,
                        (target, event) -> method.invoke(target, event), plugin);
            }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, JavaPlugin plugin) {
        handlers.add(new Handler(type, listener, executor));
    }

    /** Hands the event to each handler that takes its class; a failing handler is printed. */
    public void callEvent(Event event) {
        for (Handler handler : handlers)
            if (handler.type().isInstance(event))
                try {
                    handler.executor().execute(handler.listener(), event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }
}
