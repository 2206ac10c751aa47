// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    private final List<EventListener> listeners = new ArrayList<>();

    public void registerEvents(HabboPlugin plugin, EventListener listener) {
        listeners.add(listener);
    }

    /** Calls every @EventHandler method whose parameter takes this event. */
    public void fireEvent(Event event) throws Exception {
        for (EventListener listener : listeners)
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                    method.invoke(listener, event);
    }
}
