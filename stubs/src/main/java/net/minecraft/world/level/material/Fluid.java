// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft): a kind of fluid (empty, water, lava); fluids do not flow here.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    protected Fluid() {
    }

    public abstract FluidState defaultFluidState();

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    /** The block standing for this fluid state in the world (water block, lava block, or air). */
    public abstract BlockState createLegacyBlock(FluidState state);

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(BuiltInRegistries.FLUID.getKey(this));
    }

    protected boolean isEmpty() {
        return false;
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
