// Stand-in for io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents (Tensura): the EP data components of gear, registered like vanilla's.
package io.github.manasmods.tensura.registry.item.misc;

import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

/** Item data components holding a gear piece's EP, its maximum and its EP durability. */
public final class TensuraDataComponents {
    private TensuraDataComponents() {}

    public static final RegistrySupplier<DataComponentType<Double>> EP = register("ep");
    public static final RegistrySupplier<DataComponentType<Double>> MAX_EP = register("max_ep");
    public static final RegistrySupplier<DataComponentType<Double>> EP_DURABILITY = register("ep_durability");

    private static RegistrySupplier<DataComponentType<Double>> register(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", path);
        DataComponentType<Double> type = DataComponentType.<Double>builder().networkSynchronized(ByteBufCodecs.DOUBLE).build();
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, type);
        return RegistrySupplier.of(id, type);
    }
}
