// Stand-in for net.minecraft.core.Holder (Minecraft): a value, either bare or as a registry entry that knows its key and tags.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(ResourceLocation id);

    boolean is(ResourceKey<T> key);

    /** Whether the entry is a member of the tag (bare values are in no tag). */
    boolean is(TagKey<T> tag);

    /** The tags this entry is a member of. */
    Stream<TagKey<T>> tags();

    Optional<ResourceKey<T>> unwrapKey();

    Kind kind();

    /** The id as text, or "[unregistered]" for a bare value. */
    default String getRegisteredName() {
        return unwrapKey().map(key -> key.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    enum Kind {
        REFERENCE,
        DIRECT
    }

    /** A value that is not a registry entry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public boolean is(ResourceLocation id) {
            return false;
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return false;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return Stream.empty();
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public Kind kind() {
            return Kind.DIRECT;
        }

        @Override
        public String toString() {
            return "Direct{" + value + "}";
        }
    }

    /** A registry entry: its key and (once registered) its value. Tag membership comes from {@link TagKey}. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        /**
         * Minecraft builds references through factory methods that also record an owner and
         * whether the holder is intrusive. This stub makes them directly, optionally already
         * bound.
         */
        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        /** Sets the value when the entry is registered. */
        public void bindValue(T value) {
            if (this.value != null && value != this.value) {
                throw new IllegalStateException("Can't change holder " + key + " value: " + this.value + " -> " + value);
            }
            this.value = value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public boolean is(ResourceLocation id) {
            return key.location().equals(id);
        }

        @Override
        public boolean is(ResourceKey<T> other) {
            return key == other;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            // Minecraft answers this from the tag set its registry binds to the reference, which
            // is empty until bound. This stub asks TagKey's shared tables on every call, and
            // tags() does the same.
            return key.registry().equals(tag.registry().location()) && tag.contains(key.location());
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return TagKey.tagsContaining(key);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Kind kind() {
            return Kind.REFERENCE;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Reference<?> r && key == r.key && Objects.equals(value, r.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
