// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (NeoForge): a registry entry known by id before it exists; get() gives the value once registration ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation id) {
        // A holder made here is never bound, since only DeferredRegister calls bind, unlike
        // NeoForge, which finds the value in its registry by key.
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** The value; throws when the registry event for it has not run yet. */
    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return value;
    }

    public T value() {
        return get();
    }

    /** Called by {@link DeferredRegister} when the entry is put into its registry. */
    void bind(T value) {
        this.value = value;
    }

    public boolean isBound() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
