/*
 * Runs a boss altar's summoning. useItemOn matches the held stack against the altar entity's
 * offering, asks spent whether a cooldown still holds, then hands the boss id and a one-item copy
 * of the offering to VeldoraRitual.begin. Only when both report no problem is one item taken, the
 * game time stored as usedAt and READY set false. useWithoutItem calls the same spent check, so an
 * empty-handed use after the cooldown is also what turns the altar ready again. The entity holds
 * the timing state, and READY only mirrors it.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.NationService;
import com.evsalia.tensuranations.server.VeldoraRitual;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The altar of a boss shrine. Using it with its offering starts the summoning ritual; the ritual
 * keeps a copy of the offering and gives it back if it is interrupted.
 */
public final class BossAltarBlock extends Block implements EntityBlock {

    /** False from a summoning's start until the altar can be used again. */
    public static final BooleanProperty READY = BooleanProperty.create("ready");

    public BossAltarBlock() {
        super(BlockBehaviour.Properties.of().strength(5.0f));
        // Altars start ready, matching the entity's default usedAt of -1.
        registerDefaultState(defaultBlockState().setValue(READY, true));
    }

    @Override
    protected void createBlockStateDefinition(
            final StateDefinition.Builder<Block, BlockState> builder) {
        // READY must be registered here, or setValue on it would throw.
        builder.add(READY);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new BossAltarEntity(pos, state);
    }

    /** Holding the offering: start the ritual and take one offering. */
    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack,
            final BlockState state, final Level level, final BlockPos pos,
            final Player player, final InteractionHand hand,
            final BlockHitResult hit) {
        // Anything but the offering is handled as an empty-handed use.
        if (!(level.getBlockEntity(pos) instanceof BossAltarEntity altar)
                || !altar.wants(stack)) {
            // Passing lets the interaction fall through to useWithoutItem, which reports what the
            // altar asks for.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer serverPlayer)) {
            // The client only reports success so the arm swings; nothing changes until the server
            // decides.
            return ItemInteractionResult.SUCCESS;
        }
        // The cooldown check comes first, so a ritual never begins while the altar is spent; it
        // may also reset an expired altar to ready.
        String problem = spent(altar, state, level, pos);
        if (problem == null) {
            // The ritual gets its own one-item copy, so it can hand the offering back whatever
            // happens to the held stack.
            problem = VeldoraRitual.begin(serverLevel, pos, serverPlayer,
                    altar.boss, stack.copyWithCount(1));
        }
        // On any problem, the stack, usedAt and READY are all left untouched.
        if (problem != null) {
            serverPlayer.sendSystemMessage(NationService.err(problem));
            return ItemInteractionResult.FAIL;
        }
        // The item is consumed and the cooldown started only after the ritual accepted; usedAt is
        // what spent measures from.
        stack.shrink(1);
        altar.usedAt = level.getGameTime();
        // setChanged marks the entity so the new usedAt is saved with the chunk.
        altar.setChanged();
        level.setBlock(pos, state.setValue(READY, false), Block.UPDATE_ALL);
        return ItemInteractionResult.SUCCESS;
    }

    /** Without the offering: say why the altar won't answer, or what it asks for. */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state,
            final Level level, final BlockPos pos, final Player player,
            final BlockHitResult hit) {
        // On the client, or with no altar entity, nothing is sent but the use still counts as
        // handled.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof BossAltarEntity altar) {
            final String problem = spent(altar, state, level, pos);
            final Item offering = altar.offering();
            // Order of answers: a cooldown problem first, then an altar with no valid offering id,
            // then the request naming the item.
            serverPlayer.sendSystemMessage(problem != null
                    ? NationService.err(problem)
                    : offering == null
                            ? NationService.err("Nothing answers: this altar asks for no offering.")
                            : Component.literal("The altar asks for ")
                                    .append(offering.getDescription())
                                    .append(".").withStyle(ChatFormatting.GRAY));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Why a used altar can't be used yet, or null. Once its cooldown has passed it is marked
     * ready again here.
     */
    private static String spent(final BossAltarEntity altar,
            final BlockState state, final Level level, final BlockPos pos) {
        // A negative usedAt means never used, or already reset after a cooldown.
        if (altar.usedAt < 0) {
            return null;
        }
        // A negative cooldown makes the altar single-use: usedAt stays set and READY stays false
        // for good.
        if (altar.cooldown < 0) {
            return "The altar's power is spent.";
        }
        // Example: usedAt 1000, cooldown 6000, now 4000 leaves 3000 ticks, shown as 3000/1200+1 =
        // 3 minutes; one tick left shows 1 minute.
        final long left = altar.usedAt + altar.cooldown - level.getGameTime();
        if (left > 0) {
            // Minutes at 1200 ticks each, counted up so it never reads 0.
            return "The altar is still gathering its power. Try again in "
                    + (left / 1200 + 1) + " minutes.";
        }
        // The cooldown has passed, so the altar is cleared and shown ready; the caller then
        // carries on as if nothing were wrong.
        altar.usedAt = -1;
        altar.setChanged();
        level.setBlock(pos, state.setValue(READY, true), Block.UPDATE_ALL);
        return null;
    }
}
