// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (Minecraft): the base values an entity type starts its attributes with.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return baseValues.keySet().stream().anyMatch(h -> h.value() == attribute.value());
    }

    /** The type's base value, or the attribute's default when the type sets none. */
    public double getBaseValue(Holder<Attribute> attribute) {
        // The game throws IllegalArgumentException for an attribute the type lacks instead of
        // using the default.
        for (Map.Entry<Holder<Attribute>, Double> e : baseValues.entrySet()) {
            if (e.getKey().value() == attribute.value()) {
                return e.getValue();
            }
        }
        return attribute.value().getDefaultValue();
    }

    public Map<Holder<Attribute>, Double> baseValues() {
        return baseValues;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            values.put(attribute, attribute.value().getDefaultValue());
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public Builder combine(Builder other) {
            values.putAll(other.values);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
