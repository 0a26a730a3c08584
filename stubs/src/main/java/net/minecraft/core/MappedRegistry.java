// Stand-in for net.minecraft.core.MappedRegistry (Minecraft): a registry kept in maps, filled by register(...) in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    /** Run before every read while set (BuiltInRegistries uses it to finish loading its constant classes). */
    private volatile Runnable beforeRead;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds the value under the key; an id may be registered only once. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // Minecraft's registry throws on register once frozen. This stub has no frozen state, so
        // registering works at any time.
        if (value == null) throw new NullPointerException("Null value for " + entryKey + " in " + key);
        if (byLocation.containsKey(entryKey.location())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(holder);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        return register(ResourceKey.create(key, id), value);
    }

    /** Sets (or clears, with null) an action run before each read of this registry. */
    public void setBeforeRead(Runnable action) {
        this.beforeRead = action;
    }

    private void touch() {
        Runnable action = beforeRead;
        if (action != null) action.run();
    }

    private synchronized Holder.Reference<T> holderOf(ResourceLocation id) {
        return byLocation.get(id);
    }

    private synchronized Holder.Reference<T> holderOf(T value) {
        return byValue.get(value);
    }

    private synchronized List<Holder.Reference<T>> snapshot() {
        return new ArrayList<>(byId);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        touch();
        Holder.Reference<T> h = holderOf(id);
        return h == null ? null : h.value();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    public ResourceLocation getKey(T value) {
        touch();
        Holder.Reference<T> h = holderOf(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        touch();
        return Optional.ofNullable(holderOf(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        touch();
        synchronized (this) {
            Integer id = toId.get(value);
            return id == null ? -1 : id;
        }
    }

    @Override
    public T byId(int id) {
        return getHolder(id).map(Holder.Reference::value).orElse(null);
    }

    @Override
    public int size() {
        touch();
        synchronized (this) {
            return byId.size();
        }
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        touch();
        return holderOf(id) != null;
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return entryKey.isFor(key) && containsKey(entryKey.location());
    }

    @Override
    public Set<ResourceLocation> keySet() {
        touch();
        // This is a copy taken now, as are registryKeySet and entrySet. Minecraft returns
        // unmodifiable live views of its maps, through which later registrations show.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : snapshot()) out.add(h.key().location());
        return Collections.unmodifiableSet(out);
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        touch();
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : snapshot()) out.add(h.key());
        return Collections.unmodifiableSet(out);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        touch();
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> h : snapshot()) out.put(h.key(), h.value());
        return Collections.unmodifiableSet(out.entrySet());
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        touch();
        return Optional.ofNullable(holderOf(id)).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getOptional(entryKey.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(int id) {
        touch();
        synchronized (this) {
            return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
        }
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        touch();
        return Optional.ofNullable(holderOf(id));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        touch();
        Holder.Reference<T> h = holderOf(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        touch();
        return snapshot().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        touch();
        // Each call builds a new set from TagKey's member ids, silently skipping ids not
        // registered here. Minecraft instead keeps one set per tag, bound by the registry.
        if (!tag.isFor(key) || !TagKey.isBound(tag)) return Optional.empty();
        List<Holder<T>> members = new ArrayList<>();
        for (ResourceLocation id : TagKey.memberIds(tag)) {
            Holder.Reference<T> h = holderOf(id);
            if (h != null) members.add(h);
        }
        return Optional.of(new HolderSet.Named<>(tag, members));
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        return TagKey.boundTags(key);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key;
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return self.getHolder(entryKey);
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return self.getTag(tag);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return self.holders();
            }

            @Override
            public Stream<HolderSet.Named<T>> listTags() {
                return self.getTagNames().map(self::getTag).flatMap(Optional::stream);
            }
        };
    }

    @Override
    public String toString() {
        // Minecraft prints the registry key and its lifecycle here. This stub prints the id and
        // the entry count, and counting runs the before-read action.
        return "Registry[" + key.location() + " (" + size() + ")]";
    }
}
