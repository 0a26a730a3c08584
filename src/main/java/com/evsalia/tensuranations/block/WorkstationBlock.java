/*
 * Declares the core block of a workstation, tagged with the work-line string it was built with,
 * and hands its interactions to WorkService. FACING records the placer's horizontal direction.
 * With an empty hand, the use callback given to ServiceBlock calls WorkService.use with
 * ItemStack.EMPTY. With an item in hand, useItemOn passes the held stack instead. The removal slot
 * of ServiceBlock gets WorkService::forget, matching how WarTableBlock unregisters on removal.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WorkService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The core block of a workstation, for one work line. */
public final class WorkstationBlock extends ServiceBlock {

    /** The way the placer faced; the building is laid out from it. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The work line, such as "mine" or "farm". */
    public final String kind;

    public WorkstationBlock(final String line) {
        // Empty-handed use reaches the service with nothing held.
        super(BlockBehaviour.Properties.of().strength(3.0f),
                (player, pos, sneaking) -> WorkService.use(
                        player, pos, sneaking, ItemStack.EMPTY),
                WorkService::forget);
        // The line string is kept exactly as given, with no check, and is public and final so
        // other code can read which line this block serves.
        this.kind = line;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(
            final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext ctx) {
        // Unlike the war table, placement is never refused here: any facing the placer has becomes
        // the state's FACING.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    /** With an item in hand the service gets the stack: a tool to fit or input to work. */
    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack,
            final BlockState state, final Level level, final BlockPos pos,
            final Player player, final InteractionHand hand,
            final BlockHitResult hit) {
        // An empty hand is passed on to vanilla useWithoutItem rather than handled here, so the
        // empty-hand path goes through the constructor's callback and not through this method.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the server reaches WorkService. The sneak flag is read here, and the live stack
            // is passed, not a copy.
            WorkService.use(serverPlayer, pos, serverPlayer.isShiftKeyDown(), stack);
        }
        // SUCCESS on both sides consumes the click, so the held item's own use, such as placing
        // it, does not also run.
        return ItemInteractionResult.SUCCESS;
    }
}
