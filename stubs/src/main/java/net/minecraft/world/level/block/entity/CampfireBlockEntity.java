// Stand-in for net.minecraft.world.level.block.entity.CampfireBlockEntity (Minecraft): the block entity of a campfire; cooking is not simulated.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lacks Minecraft's four cooking slots and their timers.
 */
public class CampfireBlockEntity extends BlockEntity {
    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }
}
