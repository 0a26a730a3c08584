// Stand-in for net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock (Minecraft): a block stuck to a floor, wall or ceiling (buttons, levers).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    protected FaceAttachedHorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Floor or ceiling when clicked on a top or bottom face, else the wall facing out of the clicked face. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Minecraft tries the player's nearest looking directions in turn and returns null when no
        // attachment survives; this always attaches to the clicked face.
        Direction clicked = context.getClickedFace();
        if (clicked == Direction.UP) {
            return defaultBlockState().setValue(FACE, AttachFace.FLOOR).setValue(FACING, context.getHorizontalDirection());
        }
        if (clicked == Direction.DOWN) {
            return defaultBlockState().setValue(FACE, AttachFace.CEILING).setValue(FACING, context.getHorizontalDirection());
        }
        return defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, clicked);
    }
}
