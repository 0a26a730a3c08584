/*
 * A service block whose server-side right-click opens AncientService at the clicked position;
 * sneaking is ignored and removing the block calls no service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.AncientService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The Ancient Circle: travel to the nation's teleportation circles. */
public final class AncientCircleBlock extends ServiceBlock {

    public AncientCircleBlock() {
        super(BlockBehaviour.Properties.of().strength(5.0f),
                (player, pos, sneaking) -> AncientService.open(player, pos),
                null);
    }
}
