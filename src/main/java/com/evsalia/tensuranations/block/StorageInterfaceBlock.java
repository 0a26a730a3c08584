/*
 * Right-clicks go to StorageNetService.use, ignoring sneaking, while a real removal goes to
 * WorkService.forget, so two services split this block's handling between use and breaking.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.StorageNetService;
import com.evsalia.tensuranations.server.WorkService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Connects hoppers and pipes to the nation's shared storage. */
public final class StorageInterfaceBlock extends ServiceBlock {

    public StorageInterfaceBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                (player, pos, sneaking) -> StorageNetService.use(player, pos),
                WorkService::forget);
    }
}
