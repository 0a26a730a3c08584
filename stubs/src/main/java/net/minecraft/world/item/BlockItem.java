// Stand-in for net.minecraft.world.item.BlockItem (Minecraft): an item that places its block (1.21.1 place(BlockPlaceContext)).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placing: the target spot must be replaceable, the block gives a state for the context and that
 * state must survive there; the state is set, the block's setPlacedBy runs and one item is used
 * up (not in creative). No sound, no game event.
 */
public class BlockItem extends Item {
    /** Vanilla block items whose block constant was not read yet (see {@link Items}). */
    private static final List<BlockItem> PENDING = new ArrayList<>();

    private Block block;
    private final Supplier<Block> blockSupplier;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        this.blockSupplier = null;
        BY_BLOCK.putIfAbsent(block, this);
    }

    /**
     * For the vanilla constants in {@link Items}: the block constant is read on first use, so
     * Items can be initialised while Blocks is still being initialised.
     */
    BlockItem(Supplier<Block> block, Item.Properties properties) {
        super(properties);
        this.blockSupplier = block;
        synchronized (PENDING) {
            PENDING.add(this);
        }
    }

    public Block getBlock() {
        if (block == null && blockSupplier != null) {
            Block resolved = blockSupplier.get();
            if (resolved != null) {
                block = resolved;
                BY_BLOCK.putIfAbsent(resolved, this);
            }
        }
        return block;
    }

    /** Reads the block of every pending vanilla block item; true when any was resolved. */
    static boolean resolvePending() {
        boolean any = false;
        synchronized (PENDING) {
            for (java.util.Iterator<BlockItem> it = PENDING.iterator(); it.hasNext(); ) {
                if (it.next().getBlock() != null) {
                    it.remove();
                    any = true;
                }
            }
        }
        return any;
    }

    /** Adds this item to the block → item map (the game does it on registration). */
    public void registerBlocks(Map<Block, Item> blockToItem, Item item) {
        blockToItem.put(getBlock(), item);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        // The game first fails when the block's feature flags are not enabled in the level; that
        // check is absent here.
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockPlaceContext ctx = updatePlacementContext(context);
        if (ctx == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = getPlacementState(ctx);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        if (!placeBlock(ctx, state)) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        // Beyond setPlacedBy, the game also applies the stack's block state and block entity data
        // to the placed block at this point; this stub applies neither.
        if (placed.is(state.getBlock())) {
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The context actually used for placing; null when nothing can be placed. */
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = getBlock().getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        // The game also requires that no entity blocks the state's collision shape at the spot;
        // only survival is checked here.
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE);
    }

    @Override
    public String getDescriptionId() {
        return getBlock().getDescriptionId();
    }
}
