// Stand-in for dev.architectury.registry.registries.RegistrySupplier (Architectury): the handle a registration returns; get() gives the value.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registered value and its id. */
public interface RegistrySupplier<T> extends Supplier<T> {

    ResourceLocation getId();

    /** True once the value exists. */
    boolean isPresent();

    /** A supplier for a value that already exists. */
    static <T> RegistrySupplier<T> of(ResourceLocation id, T value) {
        return new RegistrySupplier<>() {
            @Override public ResourceLocation getId() { return id; }
            // Present from creation here, while Architectury's handles become present only after
            // registration runs.
            @Override public boolean isPresent() { return value != null; }
            @Override public T get() { return value; }
            @Override public String toString() { return "RegistrySupplier[" + id + "]"; }
        };
    }
}
