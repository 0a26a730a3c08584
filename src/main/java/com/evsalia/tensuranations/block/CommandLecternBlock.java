/*
 * Routes a server-side right-click, sneak flag included, straight to LecternService.use; no
 * removal hook is set, so breaking the lectern notifies no service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.LecternService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The nation's Command Lectern, where citizens are given their jobs. Sneaking packs it up. */
public final class CommandLecternBlock extends ServiceBlock {

    public CommandLecternBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                LecternService::use,
                null);
    }
}
