/*
 * Every server-side right-click, sneaking or not, goes to NationService.coreInfo with the core's
 * position; the block registers no removal hook.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.NationService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The heart of a nation. Members open the nation menu here; others see what the nation is. */
public final class NationCoreBlock extends ServiceBlock {

    public NationCoreBlock() {
        super(BlockBehaviour.Properties.of().strength(3.0f),
                (player, pos, sneaking) -> NationService.coreInfo(player, pos),
                null);
    }
}
