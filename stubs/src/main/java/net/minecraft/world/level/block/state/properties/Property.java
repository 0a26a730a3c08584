// Stand-in for net.minecraft.world.level.block.state.properties.Property (Minecraft): a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Properties compare by identity here, since equals is not overridden; Minecraft's Property counts
 * two as equal when their name and value class match.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /** Every value this property can take, in order. */
    public abstract List<T> getPossibleValues();

    /** The serialized name of one value ("true", "7", "north"). */
    public abstract String getName(T value);

    /** The value with the serialized name, if it is one of this property's values. */
    public abstract Optional<T> getValue(String value);

    /** The serialized name of a value given without its type, as read from a state map. */
    @SuppressWarnings("unchecked")
    public String nameOf(Comparable<?> value) {
        return getName((T) value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz.getName() + ", values=" + getPossibleValues() + "}";
    }
}
