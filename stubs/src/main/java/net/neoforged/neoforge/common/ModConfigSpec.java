// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (NeoForge): a config layout built from a Builder; loads and writes its TOML file through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The values start at their defaults. {@link #load(Path)} reads the file (creating it with the defaults
 * and comments when missing), replaces every missing or invalid entry by its default, writes the
 * file back when something was corrected, and from then on each value returns what was loaded.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    public List<ConfigValue<?>> getValues() {
        return Collections.unmodifiableList(values);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The file loaded last, or null before any load. */
    public Path getFile() {
        return file;
    }

    /** Loads this spec from a TOML file, writing defaults for what is missing or invalid. */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed = Files.exists(path);
        boolean corrected = !existed;
        try (CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            if (existed) {
                config.load();
            }
            for (ConfigValue<?> value : values) {
                Object raw = config.get(value.path);
                Object accepted = raw == null ? null : value.accept(raw);
                if (accepted == null) {
                    value.loaded = null;
                    config.set(value.path, fileValue(value.defaultValue));
                    corrected = true;
                } else {
                    value.loaded = accepted;
                }
                if (value.comment != null) {
                    config.setComment(value.path, value.comment);
                }
            }
            for (Map.Entry<List<String>, String> entry : sectionComments.entrySet()) {
                if (config.get(entry.getKey()) != null) {
                    config.setComment(entry.getKey(), entry.getValue());
                }
            }
            if (corrected) {
                config.save();
            }
        }
        this.file = path;
        this.loaded = true;
    }

    /** Writes the current values to the file loaded last. */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            if (Files.exists(file)) {
                config.load();
            }
            for (ConfigValue<?> value : values) {
                config.set(value.path, fileValue(value.get()));
                if (value.comment != null) {
                    config.setComment(value.path, value.comment);
                }
            }
            config.save();
        }
    }

    /** Collects sections, comments and values, then builds the spec. */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        /** The translation key is only used by config screens, so it is not kept. */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String path) {
            for (String part : split(path)) {
                currentPath.add(part);
            }
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder push(List<String> path) {
            return push(String.join(".", path));
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalStateException("Attempted to pop " + count + " sections when only "
                        + currentPath.size() + " are pushed");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> kind = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, raw -> {
                if (kind.isInstance(raw)) {
                    return raw;
                }
                if (raw instanceof Number n && Number.class.isAssignableFrom(kind)) {
                    return convertNumber(n, kind);
                }
                return null;
            }));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            List<T> accepted = List.copyOf(acceptableValues);
            return add(new ConfigValue<>(fullPath(path), defaultValue, raw -> accepted.contains(raw) ? raw : null));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The new-element supplier is dropped here, while NeoForge keeps it for config screens
            // that add entries to the list; the same holds for the matching defineListAllowEmpty
            // overload.
            return defineList(path, defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            List<? extends T> copy = Collections.unmodifiableList(new ArrayList<>(defaultValue));
            return add(new ConfigValue<>(fullPath(path), copy, raw -> {
                if (!(raw instanceof List<?> list)) {
                    return null;
                }
                if (list.isEmpty() && !allowEmpty) {
                    return null;
                }
                for (Object element : list) {
                    if (!elementValidator.test(element)) {
                        return null;
                    }
                }
                return Collections.unmodifiableList(new ArrayList<>(list));
            }));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Sections still pushed when building: " + currentPath);
            }
            return new ModConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value defined twice: " + String.join(".", value.path));
                }
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            List<String> parts = new ArrayList<>();
            for (String part : path.split("\\.")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            return parts;
        }
    }

    /** What a value looks like in the file: enums by name, everything else as it is. */
    static Object fileValue(Object value) {
        return value instanceof Enum<?> e ? e.name() : value;
    }

    static Object convertNumber(Number n, Class<?> kind) {
        if (kind == Integer.class) {
            return n.longValue() == n.intValue() && n.doubleValue() == n.intValue() ? n.intValue() : null;
        }
        if (kind == Long.class) {
            return n.doubleValue() == n.longValue() ? n.longValue() : null;
        }
        if (kind == Double.class) {
            return n.doubleValue();
        }
        if (kind == Float.class) {
            return n.floatValue();
        }
        return kind.isInstance(n) ? n : null;
    }

    /** One value: its path, default and the value loaded from the file. */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        /** Turns a raw file value into an accepted value, or null when it is invalid. */
        final Function<Object, Object> checker;
        String comment;
        Object loaded;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Function<Object, Object> checker) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.checker = checker;
        }

        Object accept(Object raw) {
            return checker.apply(raw);
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The loaded value, or the default when nothing was loaded. */
        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            // Before any load this gives the default, whereas NeoForge's ConfigValue.get throws
            // IllegalStateException while the config is not loaded yet.
            return loaded == null ? defaultValue : (T) loaded;
        }

        /** Replaces the value in memory; {@link #save()} writes it to the file. */
        public void set(T value) {
            Object accepted = value == null ? null : accept(value);
            if (accepted == null) {
                throw new IllegalArgumentException("Invalid value for " + String.join(".", path) + ": " + value);
            }
            this.loaded = accepted;
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        public String getComment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean ? raw : null);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Number n)) {
                    return null;
                }
                Object v = convertNumber(n, Integer.class);
                // A number outside min..max falls back to the default here, where NeoForge's range
                // correction clamps it to the nearest bound; LongValue and DoubleValue behave the
                // same way.
                return v != null && (Integer) v >= min && (Integer) v <= max ? v : null;
            });
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Number n)) {
                    return null;
                }
                Object v = convertNumber(n, Long.class);
                return v != null && (Long) v >= min && (Long) v <= max ? v : null;
            });
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Number n)) {
                    return null;
                }
                double v = n.doubleValue();
                return v >= min && v <= max ? v : null;
            });
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, raw -> {
                if (defaultValue.getDeclaringClass().isInstance(raw)) {
                    return raw;
                }
                if (raw instanceof String s) {
                    for (T constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                        if (constant.name().equalsIgnoreCase(s)) {
                            return constant;
                        }
                    }
                }
                return null;
            });
        }
    }
}
