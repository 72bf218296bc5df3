// Stand-in for Fabric API: an event whose invoker calls every registered listener in order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    /** An event over the listener list; the combiner builds the invoker that walks it. */
    public static <T> Event<T> create(Function<List<T>, T> combiner) {
        return new Event<>(combiner);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
