// Stand-in for Fabric API's Event: listeners registered in order, called through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** invokerFactory makes the invoker from the live listener list. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Stand-in only: drops every listener of every event, so the host can load the mod again. */
    public static void clearAll() {
        ALL.forEach(e -> e.listeners.clear());
    }
}
