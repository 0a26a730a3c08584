// Stand-in for io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue (Lightman's Currency): an amount of one kind of money.
package io.github.lightman314.lightmanscurrency.api.money.value;

/**
 * An amount of money of one kind, identified by {@link #getUniqueName()}, counted in its core
 * (smallest) unit.
 */
public abstract class MoneyValue {

    private static final MoneyValue EMPTY = new MoneyValue() {
        @Override public String getUniqueName() { return "null"; }
        @Override public long getCoreValue() { return 0L; }
        @Override public boolean isEmpty() { return true; }
        @Override public String getString() { return ""; }
        @Override public MoneyValue fromCoreValue(long value) { return this; }
    };

    /** No money. */
    public static MoneyValue empty() {
        return EMPTY;
    }

    /** Which kind of money this is, e.g. "coin!main". */
    public abstract String getUniqueName();

    /** The amount in core units. */
    public abstract long getCoreValue();

    public boolean isEmpty() {
        return getCoreValue() <= 0L;
    }

    /** The amount as shown to players. */
    public abstract String getString();

    /** The same kind of money with another amount. */
    public abstract MoneyValue fromCoreValue(long value);

    public boolean sameType(MoneyValue other) {
        return other != null && getUniqueName().equals(other.getUniqueName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MoneyValue v && v.getUniqueName().equals(getUniqueName()) && v.getCoreValue() == getCoreValue();
    }

    @Override
    public int hashCode() {
        return getUniqueName().hashCode() * 31 + Long.hashCode(getCoreValue());
    }

    @Override
    public String toString() {
        return getUniqueName() + "=" + getCoreValue();
    }
}
