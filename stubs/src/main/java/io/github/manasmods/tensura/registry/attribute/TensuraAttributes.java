// Stand-in for io.github.manasmods.tensura.registry.attribute.TensuraAttributes (Tensura): Tensura's entity attributes, registered in BuiltInRegistries.ATTRIBUTE like vanilla's.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Maximum magicule, aura and spiritual health (default 100 each), and gain/regeneration
 * multipliers (default 1, i.e. +0%). Every living entity has them.
 */
public final class TensuraAttributes {
    private TensuraAttributes() {}

    private static final double MAX_POOL = 1.0E12;

    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 100.0, 0.0, MAX_POOL);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 100.0, 0.0, MAX_POOL);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 100.0, 0.0, MAX_POOL);
    public static final Holder<Attribute> MAGICULE_GAIN = register("magicule_gain", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> AURA_GAIN = register("aura_gain", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER =
            register("magicule_regeneration_multiplier", 1.0, 0.0, 1024.0);

    private static Holder<Attribute> register(String path, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.tensura." + path, defaultValue, min, max).setSyncable(true);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", path), attribute);
    }
}
