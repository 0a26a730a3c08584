// Stand-in for dev.architectury.registry.registries.MapRegistrar (Architectury, stand-in helper with no real counterpart): the in-memory Registrar behind ManasCore's skill and race registries.
package dev.architectury.registry.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A {@link Registrar} over a map kept in registration order. Ids are unique. */
public final class MapRegistrar<T> implements Registrar<T> {
    private final ResourceLocation key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** @param key the registry's own id, e.g. {@code manascore:skills} */
    public MapRegistrar(ResourceLocation key) {
        this.key = key;
    }

    public ResourceLocation key() {
        return key;
    }

    @Override
    public synchronized <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + key);
        }
        // The supplier runs inside register, before it returns, whereas Architectury's registrars
        // defer it to the platform's registration phase, so their handles start empty.
        E value = supplier.get();
        byId.put(id, value);
        byValue.put(value, id);
        return RegistrySupplier.of(id, value);
    }

    @Override public T get(ResourceLocation id) { return id == null ? null : byId.get(id); }
    @Override public ResourceLocation getId(T value) { return byValue.get(value); }
    @Override public boolean contains(ResourceLocation id) { return byId.containsKey(id); }
    @Override public boolean containsValue(T value) { return byValue.containsKey(value); }
    @Override public Set<ResourceLocation> getIds() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Set<Map.Entry<ResourceLocation, T>> entrySet() { return Collections.unmodifiableMap(byId).entrySet(); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    @Override
    public String toString() {
        return "Registrar[" + key + ", " + byId.size() + " entries]";
    }
}
