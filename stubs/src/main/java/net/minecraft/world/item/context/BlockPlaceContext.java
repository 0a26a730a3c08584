// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (Minecraft): a use-on context resolved to the spot a block would go.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The clicked block itself is the target when it can be replaced (air, water, grass...);
 * otherwise the block next to the clicked face is.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    /** True when the target spot can take a block. */
    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    /** The direction the player looks in most (up/down included); north without a player. */
    public Direction getNearestLookingDirection() {
        Player player = getPlayer();
        if (player == null) {
            return Direction.NORTH;
        }
        // The cut-offs here are fixed at 45° of pitch. Minecraft instead picks the axis nearest
        // the full look vector, so a steep look at a diagonal yaw can give UP or DOWN there but a
        // horizontal side here.
        float pitch = player.getXRot();
        if (pitch <= -45.0F) {
            return Direction.UP;
        }
        if (pitch >= 45.0F) {
            return Direction.DOWN;
        }
        return player.getDirection();
    }
}
