// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty (Minecraft): a block state property over enum constants, named by their serialized (lower-case) names.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

/**
 * The lower-case fallback has no match in Minecraft, whose EnumProperty only accepts
 * StringRepresentable enums at compile time.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;
    private final Map<T, String> names = new HashMap<>();

    protected EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
        this.values = List.copyOf(values);
        // Two values with the same serialized name are both kept here, and getValue returns the
        // first; Minecraft's EnumProperty throws for such duplicates.
        for (T t : values) names.put(t, serializedName(t));
    }

    /** The value's serialized name when it is StringRepresentable, else its lower-case constant name. */
    private static String serializedName(Enum<?> value) {
        return value instanceof StringRepresentable named ? named.getSerializedName()
                : value.name().toLowerCase(Locale.ROOT);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> list = new ArrayList<>();
        for (T t : clazz.getEnumConstants()) if (filter.test(t)) list.add(t);
        return new EnumProperty<>(name, clazz, list);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, Arrays.asList(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, List<T> values) {
        return new EnumProperty<>(name, clazz, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        String n = names.get(value);
        return n != null ? n : serializedName(value);
    }

    @Override
    public Optional<T> getValue(String name) {
        for (T t : values) if (getName(t).equals(name)) return Optional.of(t);
        return Optional.empty();
    }
}
