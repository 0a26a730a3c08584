// Stand-in for io.github.lightman314.lightmanscurrency.api.money.value.MoneyView (Lightman's Currency): a read-only set of money values, one per kind.
package io.github.lightman314.lightmanscurrency.api.money.value;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MoneyView {
    private final Map<String, MoneyValue> values = new LinkedHashMap<>();

    public MoneyView(Collection<? extends MoneyValue> values) {
        for (MoneyValue value : values) {
            if (value.isEmpty()) continue;
            this.values.merge(value.getUniqueName(), value,
                    (a, b) -> a.fromCoreValue(a.getCoreValue() + b.getCoreValue()));
        }
    }

    /** The money of that kind, or an empty value. */
    public MoneyValue valueOf(String uniqueName) {
        MoneyValue value = values.get(uniqueName);
        return value == null ? MoneyValue.empty() : value;
    }

    public List<MoneyValue> allValues() {
        return List.copyOf(values.values());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        return values.values().toString();
    }
}
