// Stand-in for dev.architectury.event.Event (Architectury): a list of listeners and an invoker that calls them in order.
package dev.architectury.event;

/**
 * An event holding listeners of type {@code T}. {@link #invoker()} gives one {@code T} that calls
 * every registered listener; see {@link EventFactory} for how results combine.
 */
public interface Event<T> {

    /** The combined listener; calling it fires the event. */
    T invoker();

    void register(T listener);

    void unregister(T listener);

    boolean isRegistered(T listener);

    void clearListeners();
}
