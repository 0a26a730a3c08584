// Stand-in for net.minecraft.world.level.block.entity.BedBlockEntity (Minecraft): the block entity of a bed (holds nothing).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores no DyeColor, unlike Minecraft's bed block entity, which does.
 */
public class BedBlockEntity extends BlockEntity {
    public BedBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BED, pos, state);
    }
}
