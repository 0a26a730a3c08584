// Stand-in for dev.architectury.registry.registries.Registrar (Architectury): a registry of values by id, as ManasCore's skill and race registries.
package dev.architectury.registry.registries;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** Values of one kind, by id, in registration order. {@link MapRegistrar} is the in-memory one. */
public interface Registrar<T> extends Iterable<T> {

    /** Registers the supplied value under {@code id}; the value is created right away. */
    <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier);

    /** The value under {@code id}, or null. */
    T get(ResourceLocation id);

    /** The id of {@code value}, or null if it isn't registered. */
    ResourceLocation getId(T value);

    boolean contains(ResourceLocation id);

    boolean containsValue(T value);

    Set<ResourceLocation> getIds();

    Set<Map.Entry<ResourceLocation, T>> entrySet();
}
