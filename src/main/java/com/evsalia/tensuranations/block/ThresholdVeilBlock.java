/*
 * A plain block with one boolean SEALED state and no behaviour of its own; other code reads and
 * sets SEALED. It breaks easily and has neither collision nor occlusion.
 */
package com.evsalia.tensuranations.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A curtain that counts as a wall and a door for a home. Creatures walk through it, so it has no
 * collision.
 */
public final class ThresholdVeilBlock extends Block {

    /** Set by the home scan on veils that close a room; a veil laid by a building starts unset. */
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");

    public ThresholdVeilBlock() {
        // noOcclusion keeps neighbouring faces drawn, as for a see-through block.
        super(BlockBehaviour.Properties.of().strength(0.5f).noCollission()
                .noOcclusion());
        // Unsealed by default, the state a freshly laid veil has.
        registerDefaultState(defaultBlockState().setValue(SEALED, false));
    }

    @Override
    protected void createBlockStateDefinition(
            final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SEALED);
    }
}
