/*
 * Places the two-block war table, but on the server only after WarService accepts both the clicked
 * spot and the spot one step along the player's horizontal facing. It then registers the table
 * with WarService. With no player, placement fails. On a client, or for a player who is not a
 * server player, plain block placement runs with no check and no registration. The check runs
 * before super.place and the registration only after it, so a refused or failed placement leaves
 * nothing recorded.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WarService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** The war table item. Checks the spots of both halves before placing. */
public final class WarTableItem extends BlockItem {

    public WarTableItem(final Block block, final Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult place(final BlockPlaceContext ctx) {
        if (!(ctx.getLevel() instanceof ServerLevel level)
                || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return ctx.getPlayer() == null
                    ? InteractionResult.FAIL
                    : super.place(ctx);
        }
        // The check works from the context that updatePlacementContext returns; a null there means
        // placement is refused, so the method fails without asking WarService.
        final BlockPlaceContext realCtx = updatePlacementContext(ctx);
        if (realCtx == null) {
            return InteractionResult.FAIL;
        }
        // The second half is the neighbour of the clicked block in the direction the player faces,
        // which is how a bed's second block is found.
        final Component problem = WarService.checkPlace(player, level,
                realCtx.getClickedPos(),
                realCtx.getClickedPos().relative(
                        realCtx.getHorizontalDirection()));
        if (problem != null) {
            player.sendSystemMessage(problem);
            return InteractionResult.FAIL;
        }
        final InteractionResult result = super.place(ctx);
        // Registration needs a result that consumes the action, so a placement the block itself
        // rejects is never recorded.
        if (result.consumesAction()) {
            WarService.placed(player, realCtx.getClickedPos());
        }
        return result;
    }

    @Override
    public void appendHoverText(final ItemStack stack,
            final TooltipContext context, final List<Component> tooltip,
            final TooltipFlag flag) {
        tooltip.add(Component.literal(
                "Declare and run your nation's wars here.")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(
                "Two blocks long, placed like a bed. Ruler or Co-Ruler only.")
                .withStyle(ChatFormatting.GRAY));
    }
}
