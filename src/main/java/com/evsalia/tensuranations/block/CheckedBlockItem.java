/*
 * Wraps block placement so a server-side service vets the target position first and learns of the
 * block once it is down. place resolves the real position, runs Check, and calls the vanilla
 * placement only when Check returns null; Placed runs only if that placement consumed the action.
 * Subclasses pass both hooks as method references or lambdas.
 */
package com.evsalia.tensuranations.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * A block item whose spot a service checks before placing and which tells the service once the
 * block is down (the War Banner and the items of the Nation Core, Treasury Vault, Command Lectern
 * and circle focuses).
 */
abstract class CheckedBlockItem extends BlockItem {

    /** The service's check: the refusal for this spot, or null when it is accepted. */
    interface Check {
        Component run(ServerPlayer player, ServerLevel level, BlockPos pos);
    }

    /** The service's hook, run once the block stands at pos. */
    interface Placed {
        void run(ServerPlayer player, ServerLevel level, BlockPos pos);
    }

    private final Check check;
    private final Placed placed;

    CheckedBlockItem(final Block block, final Item.Properties props,
            final Check check, final Placed placed) {
        super(block, props);
        this.check = check;
        this.placed = placed;
    }

    @Override
    public InteractionResult place(final BlockPlaceContext ctx) {
        // Only the server with a ServerPlayer is checked. A null player fails, and anything else
        // takes plain vanilla placement.
        if (!(ctx.getLevel() instanceof ServerLevel level)
                || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return ctx.getPlayer() == null
                    ? InteractionResult.FAIL
                    : super.place(ctx);
        }
        // super.place resolves the context the same way, so this is the spot that gets filled.
        final BlockPlaceContext realCtx = updatePlacementContext(ctx);
        // A null context means the spot can't take a block, so the check is skipped and nothing is
        // placed.
        if (realCtx == null) {
            return InteractionResult.FAIL;
        }
        final BlockPos pos = realCtx.getClickedPos();
        // A non-null component is both the refusal and the exact message the player is sent.
        final Component problem = check.run(player, level, pos);
        if (problem != null) {
            player.sendSystemMessage(problem);
            return InteractionResult.FAIL;
        }
        final InteractionResult result = super.place(ctx);
        // Only a placement that took effect is registered.
        if (result.consumesAction()) {
            // pos is the resolved spot, the same one the check approved.
            placed.run(player, level, pos);
        }
        return result;
    }
}
