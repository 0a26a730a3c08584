/*
 * Implements a two-block table that is placed, used and removed as one piece, like a bed.
 * Placement is refused unless the cell one step along the placer's facing can be replaced. The
 * server then writes the head there with the same FACING. Right-clicking either half is resolved
 * to the base, and WarService.use receives the base, the head and the sneak flag. When either half
 * is removed, the other half goes too, and only losing the base calls WarService.forget. The HEAD
 * flag and FACING together let any half find its base through baseOf.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WarService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The War Table, two blocks laid out like a bed: the base on the clicked spot and the head one
 * step along FACING. The base is the table the nation registers.
 */
public final class WarTableBlock extends Block {

    /** Points from the base to the head, on both halves. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** True on the head half. */
    public static final BooleanProperty HEAD = BooleanProperty.create("head");

    public WarTableBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f));
        // FACING and HEAD are overwritten at placement; NORTH and false here only give the default
        // state a value for each property.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH).setValue(HEAD, false));
    }

    @Override
    protected void createBlockStateDefinition(
            final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HEAD);
    }

    /** The head goes the way the placer faces, and needs room there. */
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext ctx) {
        // For example, a player facing east who clicks (10,64,10) puts the head at (11,64,10).
        final Direction facing = ctx.getHorizontalDirection();
        final BlockPos head = ctx.getClickedPos().relative(facing);
        // Returning null cancels the placement, so a table never starts without room for its head
        // half.
        return ctx.getLevel().getBlockState(head).canBeReplaced(ctx)
                ? defaultBlockState().setValue(FACING, facing)
                : null;
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos,
            final BlockState state, final LivingEntity placer,
            final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The head is written on the server only; UPDATE_ALL sends it to clients, so the client
        // never places a head half of its own.
        if (level instanceof ServerLevel) {
            // The head copies FACING from the base state, which baseOf needs to step back from the
            // head to the base.
            level.setBlock(pos.relative(state.getValue(FACING)),
                    state.setValue(HEAD, true), Block.UPDATE_ALL);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state,
            final Level level, final BlockPos pos, final Player player,
            final BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Both halves lead to the same base, so WarService always sees the table by its base
            // position, whichever half was clicked.
            final BlockPos base = baseOf(state, pos);
            WarService.use(serverPlayer, base,
                    base.relative(state.getValue(FACING)),
                    serverPlayer.isShiftKeyDown());
        }
        // SUCCESS is returned on both sides, so the click is consumed even on the client, where
        // nothing is sent to the service.
        return InteractionResult.SUCCESS;
    }

    /** Removing either half takes the other with it; removing the base unregisters the table. */
    @Override
    protected void onRemove(final BlockState state, final Level level,
            final BlockPos pos, final BlockState newState,
            final boolean movedByPiston) {
        // Nothing happens when the block stays a WarTableBlock and only its state changes, nor on
        // the client, so a state update never tears the table down or unregisters it.
        if (level instanceof ServerLevel && !state.is(newState.getBlock())) {
            final boolean head = state.getValue(HEAD);
            final BlockPos base = baseOf(state, pos);
            // From the head, the partner is the base. From the base, it is the head one step along
            // FACING.
            final BlockPos other = head ? base : base.relative(state.getValue(FACING));
            // Removing the head only clears the base. The base's own onRemove then runs and does
            // the forget, so this one call covers both removal orders.
            if (!head) {
                WarService.forget(level, base);
            }
            final BlockState otherState = level.getBlockState(other);
            // The partner is cleared only if it is still this block and is the opposite half.
            // Stray blocks or a mismatched half in that cell are left alone, and the pair cannot
            // keep removing each other.
            if (otherState.is(this) && otherState.getValue(HEAD) != head) {
                // setBlock to air drops nothing for the partner half.
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Example: a head at (11,64,10) facing east maps back to the base at (10,64,10), while a base
     * maps to itself.
     */
    private static BlockPos baseOf(final BlockState state, final BlockPos pos) {
        return state.getValue(HEAD)
                ? pos.relative(state.getValue(FACING).getOpposite())
                : pos;
    }
}
