// Stand-in for dev.architectury.event.EventFactory (Architectury): builds events whose invoker calls each listener in registration order.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Factories for {@link Event}s. The listener type must be a functional interface; the invoker
 * is a proxy of it.
 * <ul>
 *   <li>{@link #createLoop}: every listener runs; the invoker returns nothing.</li>
 *   <li>{@link #createEventResult}: listeners run until one returns an interrupting
 *       {@link EventResult}, which the invoker returns; otherwise {@link EventResult#pass()}.</li>
 *   <li>{@link #createCompoundEventResult}: the same with {@link CompoundEventResult}.</li>
 * </ul>
 */
public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createLoop(Class<T> type) {
        return new ListEvent<>(type, Mode.LOOP);
    }

    public static <T> Event<T> createEventResult(Class<T> type) {
        return new ListEvent<>(type, Mode.EVENT_RESULT);
    }

    public static <T> Event<T> createCompoundEventResult(Class<T> type) {
        return new ListEvent<>(type, Mode.COMPOUND_RESULT);
    }

    private enum Mode { LOOP, EVENT_RESULT, COMPOUND_RESULT }

    private static final class ListEvent<T> implements Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        ListEvent(Class<T> type, Mode mode) {
            InvocationHandler handler = (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                for (T listener : listeners) {
                    Object result = call(method, listener, args);
                    // A listener that returns null is passed over here, while Architectury's
                    // result events reject a null result with a NullPointerException.
                    if (mode == Mode.EVENT_RESULT && result instanceof EventResult r
                            && r.interruptsFurtherEvaluation()) {
                        return r;
                    }
                    if (mode == Mode.COMPOUND_RESULT && result instanceof CompoundEventResult<?> r
                            && r.interruptsFurtherEvaluation()) {
                        return r;
                    }
                }
                return switch (mode) {
                    case LOOP -> null;
                    case EVENT_RESULT -> EventResult.pass();
                    case COMPOUND_RESULT -> CompoundEventResult.pass();
                };
            };
            this.invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
        }

        private static Object call(Method method, Object listener, Object[] args) throws Throwable {
            try {
                method.setAccessible(true);
                return method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private Object objectMethod(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "Event invoker (" + listeners.size() + " listeners)";
            };
        }

        @Override public T invoker() { return invoker; }
        @Override public void register(T listener) { listeners.add(listener); }
        @Override public void unregister(T listener) { listeners.remove(listener); }
        @Override public boolean isRegistered(T listener) { return listeners.contains(listener); }
        @Override public void clearListeners() { listeners.clear(); }
    }
}
