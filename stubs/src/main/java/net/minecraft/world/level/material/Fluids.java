// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft): the vanilla fluids, registered under minecraft:<id>.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(false, () -> Blocks.WATER));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(true, () -> Blocks.WATER));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid(false, () -> Blocks.LAVA));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(true, () -> Blocks.LAVA));

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
        bootstrapTags();
    }

    private Fluids() {
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    /** Puts the vanilla fluid tag members in the tag table (again, e.g. after the table was cleared). */
    public static void bootstrapTags() {
        // Minecraft's Fluids adds no tag members; vanilla tags are filled from loaded data rather
        // than written in code as here.
        TagKey.addMember(FluidTags.WATER, ResourceLocation.withDefaultNamespace("water"));
        TagKey.addMember(FluidTags.WATER, ResourceLocation.withDefaultNamespace("flowing_water"));
        TagKey<Fluid> lava = TagKey.create(net.minecraft.core.registries.Registries.FLUID,
                ResourceLocation.withDefaultNamespace("lava"));
        TagKey.addMember(lava, ResourceLocation.withDefaultNamespace("lava"));
        TagKey.addMember(lava, ResourceLocation.withDefaultNamespace("flowing_lava"));
    }
}
