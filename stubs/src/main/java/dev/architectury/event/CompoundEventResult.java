// Stand-in for dev.architectury.event.CompoundEventResult (Architectury): an EventResult plus an object the listener hands back.
package dev.architectury.event;

/** An {@link EventResult} carrying an object, e.g. the reason a claim was refused. */
public final class CompoundEventResult<T> {
    private static final CompoundEventResult<?> PASS = new CompoundEventResult<>(EventResult.pass(), null);

    private final EventResult result;
    private final T object;

    private CompoundEventResult(EventResult result, T object) {
        this.result = result;
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public static <T> CompoundEventResult<T> pass() { return (CompoundEventResult<T>) PASS; }

    public static <T> CompoundEventResult<T> interrupt(Boolean value, T object) {
        return new CompoundEventResult<>(EventResult.interrupt(value), object);
    }

    public static <T> CompoundEventResult<T> interruptTrue(T object) { return interrupt(true, object); }
    public static <T> CompoundEventResult<T> interruptFalse(T object) { return interrupt(false, object); }
    public static <T> CompoundEventResult<T> interruptDefault(T object) { return interrupt(null, object); }

    public boolean interruptsFurtherEvaluation() { return result.interruptsFurtherEvaluation(); }
    public Boolean value() { return result.value(); }
    public boolean isEmpty() { return result.isEmpty(); }
    public boolean isPresent() { return result.isPresent(); }
    public boolean isTrue() { return result.isTrue(); }
    public boolean isFalse() { return result.isFalse(); }
    public EventResult result() { return result; }
    public T object() { return object; }

    @Override
    public String toString() {
        return result + (object == null ? "" : " with " + object);
    }
}
