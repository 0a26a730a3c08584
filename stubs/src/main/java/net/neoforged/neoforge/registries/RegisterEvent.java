// Stand-in for net.neoforged.neoforge.registries.RegisterEvent (NeoForge): mod-bus event posted once per registry; listeners (DeferredRegisters) put their entries into it.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Puts the supplied value into the registry under the id, when this event is for that registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) {
            Registry.register((Registry<T>) registry, name, valueSupplier.get());
        }
    }

    /**
     * Posts one RegisterEvent per registry that a DeferredRegister targets: blocks first, then items,
     * then the others in the order their registers were made. Each registry comes
     * from {@link BuiltInRegistries#REGISTRY}.
     */
    public static void postAll(IEventBus modBus) {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> order = new LinkedHashMap<>();
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        // Posts only for blocks, items and registries some DeferredRegister targets, unlike
        // NeoForge, which posts one RegisterEvent for every registry.
        keys.add(Registries.BLOCK);
        keys.add(Registries.ITEM);
        for (DeferredRegister<?> register : DeferredRegister.all()) {
            if (!keys.contains(register.getRegistryKey())) {
                keys.add(register.getRegistryKey());
            }
        }
        for (ResourceKey<? extends Registry<?>> key : keys) {
            order.put(key, builtInRegistry(key));
        }
        for (Map.Entry<ResourceKey<? extends Registry<?>>, Registry<?>> entry : order.entrySet()) {
            modBus.post(new RegisterEvent(entry.getKey(), entry.getValue()));
        }
    }

    /** The built-in registry for a registry key, from {@link BuiltInRegistries#REGISTRY}. */
    public static Registry<?> builtInRegistry(ResourceKey<? extends Registry<?>> key) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
        if (registry == null) {
            throw new IllegalStateException("No built-in registry for " + key);
        }
        return registry;
    }
}
