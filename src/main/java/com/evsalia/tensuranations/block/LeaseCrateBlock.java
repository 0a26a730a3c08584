/*
 * A server-side right-click hands the player and crate position to LandService.useCrate; sneaking
 * makes no difference and breaking it calls no service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.LandService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Holds what was packed up from rented land when a lease ended. */
public final class LeaseCrateBlock extends ServiceBlock {

    public LeaseCrateBlock() {
        super(BlockBehaviour.Properties.of().strength(2.0f),
                (player, pos, sneaking) -> LandService.useCrate(player, pos),
                null);
    }
}
