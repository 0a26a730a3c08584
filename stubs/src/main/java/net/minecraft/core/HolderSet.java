// Stand-in for net.minecraft.core.HolderSet (Minecraft): an ordered set of registry entries, e.g. the members of a tag.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    /** The tag this set stands for, if it is one. */
    Optional<TagKey<T>> unwrapKey();

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return direct(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new ListBacked<>(null, List.copyOf(holders));
    }

    static <T> HolderSet<T> empty() {
        return new ListBacked<>(null, List.of());
    }

    /** The entries of a named tag, as resolved when the set was made. */
    class Named<T> extends ListBacked<T> {
        public Named(TagKey<T> key, List<? extends Holder<T>> contents) {
            // Members are fixed here when the set is made. In Minecraft a named set's contents are
            // bound by its registry and can be rebound when tags reload.
            super(key, List.copyOf(contents));
        }

        public TagKey<T> key() {
            return unwrapKey().orElseThrow();
        }
    }

    class ListBacked<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        ListBacked(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = contents;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }

        @Override
        public String toString() {
            return (key != null ? "NamedSet(" + key + ")" : "DirectSet") + contents;
        }
    }
}
