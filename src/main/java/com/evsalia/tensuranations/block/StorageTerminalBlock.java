/*
 * Right-clicks open WorkService.useTerminal for the player at this position, ignoring sneaking; a
 * real removal on the server calls WorkService.forget.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WorkService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Opens the nation's shared storage. */
public final class StorageTerminalBlock extends ServiceBlock {

    public StorageTerminalBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                (player, pos, sneaking) -> WorkService.useTerminal(player, pos),
                WorkService::forget);
    }
}
