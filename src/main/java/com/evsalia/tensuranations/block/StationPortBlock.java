/*
 * Has no right-click action, so use falls back to vanilla; only a real server-side removal is
 * reported, to WorkService.portRemoved.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WorkService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Input and output for a workstation built by hand. */
public final class StationPortBlock extends ServiceBlock {

    public StationPortBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                null,
                WorkService::portRemoved);
    }
}
