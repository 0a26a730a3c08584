// Stand-in for net.minecraft.world.level.material.FlowingFluid (Minecraft): water or lava, as a source or a flowing variant (no flowing is simulated).
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<Block> block;
    private FlowingFluid sourceFluid;
    private FlowingFluid flowingFluid;
    /** States by amount (1..8) and falling flag. */
    private final FluidState[][] states = new FluidState[9][2];

    /**
     * @param source whether this is the still source variant
     * @param block  the liquid block that stands for the fluid
     */
    public FlowingFluid(boolean source, Supplier<Block> block) {
        this.source = source;
        this.block = block;
    }

    /** Joins the source and flowing variants of one fluid. */
    public static void pair(FlowingFluid source, FlowingFluid flowing) {
        source.sourceFluid = source;
        source.flowingFluid = flowing;
        flowing.sourceFluid = source;
        flowing.flowingFluid = flowing;
    }

    public Fluid getSource() {
        return sourceFluid;
    }

    public Fluid getFlowing() {
        return flowingFluid;
    }

    public FluidState getSource(boolean falling) {
        return sourceFluid.state(8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        // Amounts outside 1..8 are clamped here, so 0 gives 1 and 12 gives 8; Minecraft's
        // FlowingFluid throws, as such an amount is no value of its LEVEL property.
        return flowingFluid.state(Math.max(1, Math.min(8, amount)), falling);
    }

    private synchronized FluidState state(int amount, boolean falling) {
        FluidState s = states[amount][falling ? 1 : 0];
        if (s == null) {
            s = new FluidState(this, amount, falling);
            states[amount][falling ? 1 : 0] = s;
        }
        return s;
    }

    @Override
    public FluidState defaultFluidState() {
        return source ? getSource(false) : getFlowing(8, false);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == sourceFluid || other == flowingFluid;
    }

    @Override
    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    public int getAmount(FluidState state) {
        return state.amount();
    }

    /** Sources are level 0; flowing water of amount n is level 8 - n; falling adds 8. */
    @Override
    public BlockState createLegacyBlock(FluidState state) {
        // A falling state gives 8 whatever its amount here, so amount 3 falling gives 8; Minecraft
        // adds 8 to 8 - amount, giving 13.
        int level = source ? 0 : (state.isFalling() ? 8 : 8 - state.getAmount());
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
