// Stand-in for dev.architectury.event.EventResult (Architectury): a listener's answer, pass or interrupt with an optional true/false.
package dev.architectury.event;

/**
 * What a listener answers. {@link #pass()} lets the next listener run; the interrupting results
 * stop the event and carry {@code true}, {@code false} or no value ("default").
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, Boolean.TRUE);
    private static final EventResult FALSE = new EventResult(true, Boolean.FALSE);
    private static final EventResult DEFAULT = new EventResult(true, null);

    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }
    public static EventResult interruptTrue() { return TRUE; }
    public static EventResult interruptFalse() { return FALSE; }
    public static EventResult interruptDefault() { return DEFAULT; }

    public static EventResult interrupt(Boolean value) {
        return value == null ? DEFAULT : value ? TRUE : FALSE;
    }

    public boolean interruptsFurtherEvaluation() { return interrupts; }

    /** The carried value, null for pass and default. */
    public Boolean value() { return value; }

    public boolean isEmpty() { return value == null; }
    public boolean isPresent() { return value != null; }
    public boolean isTrue() { return Boolean.TRUE.equals(value); }
    public boolean isFalse() { return Boolean.FALSE.equals(value); }

    @Override
    public String toString() {
        return !interrupts ? "EventResult.pass" : "EventResult.interrupt(" + value + ")";
    }
}
