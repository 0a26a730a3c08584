/*
 * Right-clicks call WorkService.usePost, ignoring sneaking; on a real server-side removal the
 * post's position is passed to WorkService.forget.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WorkService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A guard post that assigned guards patrol from. */
public final class GuardPostBlock extends ServiceBlock {

    public GuardPostBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                (player, pos, sneaking) -> WorkService.usePost(player, pos),
                WorkService::forget);
    }
}
