// Stand-in for net.minecraft.core.DefaultedMappedRegistry (Minecraft): a mapped registry whose unknown ids and values fall back to its default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    /**
     * Minecraft's constructor also takes a lifecycle and an intrusive-holders flag; this stub
     * takes only the default id and the registry key.
     */
    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    private T defaultValue() {
        return super.get(defaultKey);
    }

    /** The value, or the default entry (null until the default is registered). */
    @Override
    public T get(ResourceLocation id) {
        T value = id == null ? null : super.get(id);
        return value != null ? value : defaultValue();
    }

    /** The id, or the default id for an unregistered value. */
    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public int getId(T value) {
        int id = super.getId(value);
        return id >= 0 ? id : super.getId(defaultValue());
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : defaultValue();
    }
}
