/*
 * Declares a war banner block of strength 1.0 that gives ServiceBlock null in the slot where
 * WorkstationBlock passes its use callback, and WarFight.bannerGone where WorkstationBlock passes
 * WorkService.forget.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WarFight;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A war banner planted to capture a chunk. */
public final class WarBannerBlock extends ServiceBlock {

    public WarBannerBlock() {
        super(BlockBehaviour.Properties.of().strength(1.0f),
                null,
                WarFight::bannerGone);
    }
}
