/*
 * Right-clicks go to ExpeditionService.use with the sneak flag; on a real server-side removal
 * ExpeditionService.forget gets the level and position.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.ExpeditionService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Sends parties of citizens out on expeditions. */
public final class ExpeditionBoardBlock extends ServiceBlock {

    public ExpeditionBoardBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                ExpeditionService::use,
                ExpeditionService::forget);
    }
}
