// Stand-in for net.minecraft.world.level.block.AbstractCauldronBlock (Minecraft): base of cauldrons; filling is not simulated.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public abstract boolean isFull(net.minecraft.world.level.block.state.BlockState state);
}
