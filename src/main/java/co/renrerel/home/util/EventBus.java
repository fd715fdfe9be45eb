/*
 * Keeps one shared list of listeners, reached through getInstance; the list is a plain ArrayList
 * with no locking.
 */
package co.renrerel.home.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Single app-wide bus that holds its listeners.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final List<Listener> listeners = new ArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    /** Removing a listener that was never held does nothing. */
    public void unregister(Listener listener) {
        // List.remove takes out only the first matching element, compared with equals.
        listeners.remove(listener);
    }

    public static class Listener {
    }
}
