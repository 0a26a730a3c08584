// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft): a registry that answers unknown ids with a default entry (e.g. air).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    /**
     * Minecraft's interface also redeclares getKey, get and byId as non-null.
     */
    ResourceLocation getDefaultKey();
}
