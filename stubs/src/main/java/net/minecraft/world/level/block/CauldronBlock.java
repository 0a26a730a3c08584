// Stand-in for net.minecraft.world.level.block.CauldronBlock (Minecraft): the empty cauldron.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rain never fills it here, unlike Minecraft.
 */
public class CauldronBlock extends AbstractCauldronBlock {
    public CauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFull(BlockState state) {
        return false;
    }
}
