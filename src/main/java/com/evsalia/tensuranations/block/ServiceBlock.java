/*
 * Gives nation blocks a shared shape: the constructor takes a Use callback and a removal callback,
 * useWithoutItem routes right-clicks to the first, and onRemove routes real block removals to the
 * second. Either may be null, and the block then acts as a plain vanilla block for that event.
 */
package com.evsalia.tensuranations.block;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A nation block that hands its right-click and its removal to a service. Both run on the server
 * only: the right-click for a ServerPlayer, the removal only when the block really changes, not
 * when just its state does.
 */
abstract class ServiceBlock extends Block {

    /** A right-click by a player on the server. */
    interface Use {
        void run(ServerPlayer player, BlockPos pos, boolean sneaking);
    }

    /** Null when a right-click does nothing, so blocks can still be placed against this one. */
    private final Use use;

    /** Null when the service has nothing to forget. */
    private final BiConsumer<Level, BlockPos> removal;

    ServiceBlock(final BlockBehaviour.Properties props, final Use use,
            final BiConsumer<Level, BlockPos> removal) {
        super(props);
        this.use = use;
        this.removal = removal;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state,
            final Level level, final BlockPos pos, final Player player,
            final BlockHitResult hit) {
        if (use == null) {
            // With no Use the vanilla result is kept, so the click is not treated as handled.
            return super.useWithoutItem(state, level, pos, player, hit);
        }
        // The client only swings the arm; the server does the work.
        if (player instanceof ServerPlayer serverPlayer) {
            // The sneak flag is read at click time and passed on for services that split behaviour
            // on it.
            use.run(serverPlayer, pos, serverPlayer.isShiftKeyDown());
        }
        // SUCCESS is returned on both sides, whatever the service did.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(final BlockState state, final Level level,
            final BlockPos pos, final BlockState newState,
            final boolean movedByPiston) {
        // A state change of the same block (a turn, a level) is not a removal.
        if (removal != null && level instanceof ServerLevel
                && !state.is(newState.getBlock())) {
            // Runs for breaking, replacement or a piston push alike, since movedByPiston is not
            // checked.
            removal.accept(level, pos);
        }
        // super must always run so vanilla removal handling, such as clearing a block entity,
        // still happens.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
