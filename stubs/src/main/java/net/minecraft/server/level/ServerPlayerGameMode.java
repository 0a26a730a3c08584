// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (Minecraft): a server player's game mode, and how its clicks on blocks and items run.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;


public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    /** False when already in that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(type, gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType type, GameType previous) {
        this.previousGameModeForPlayer = previous;
        this.gameModeForPlayer = type;
        var abilities = player.getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.flying = type == GameType.SPECTATOR || type == GameType.CREATIVE && abilities.flying;
        abilities.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    public boolean isSurvival() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }

    /**
     * A right-click on a block: the right-click event, the block with the held item, the block
     * alone (main hand), then the item on the block; a block the item places fires the place
     * event, whose cancelling puts back the old block and the item.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        // Spectators go through the full use path here, while the game only lets them open a
        // block's menu; a cancelled event always gives FAIL, not the event's cancellation result.
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit.getDirection(), hit.getLocation()));
        if (event.isCanceled()) return InteractionResult.FAIL;
        boolean bypass = player.isSecondaryUseActive()
                && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() != TriState.FALSE && !bypass) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult alone = state.useWithoutItem(level, player, hit);
                if (alone.consumesAction()) return alone;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        BlockPos placeAt = new BlockPlaceContext(context).getClickedPos();
        BlockState before = level.getBlockState(placeAt);
        ItemStack held = stack.copy();
        // In creative the stack's count is not restored after use, unlike in the game, so placing
        // uses up items.
        InteractionResult result = stack.useOn(context);
        BlockState after = level.getBlockState(placeAt);
        if (result.consumesAction() && after != before && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level, placeAt, before), after, state, player)).isCanceled()) {
            level.setBlock(placeAt, before, 3);
            player.setItemInHand(hand, held);
            return InteractionResult.FAIL;
        }
        return result;
    }

    /** A right-click with the item in the air (or after a click on a block did nothing). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        // No PlayerInteractEvent.RightClickItem is posted and item cooldowns are not checked,
        // unlike the game.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** A player breaks a block: the break event, then the block's own hooks and its drops (not in creative). */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Adventure and spectator limits, the correct-tool check for drops, tool damage and
        // experience drops are all skipped here, unlike the game's block breaking.
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        if (!isCreative()) {
            broken.getBlock().playerDestroy(level, player, pos, broken, blockEntity, player.getMainHandItem());
        }
        return true;
    }
}
