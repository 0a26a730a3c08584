// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft): the fluid in a block, with its amount.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    /**
     * Minecraft asks the fluid type for the amount, but this stub returns the stored field, so no
     * Fluid's getAmount is consulted here.
     */
    public int getAmount() {
        return amount;
    }

    int amount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public float getOwnHeight() {
        return amount / 9.0f;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && type.is(tag);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return type == fluid && isSource();
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + ", amount=" + amount + (falling ? ", falling" : "") + "}";
    }
}
