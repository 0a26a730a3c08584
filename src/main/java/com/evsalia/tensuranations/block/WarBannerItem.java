package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WarFight;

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

/** The war banner, planted in enemy land during a war window to capture the chunk. */
public final class WarBannerItem extends BlockItem {

    public WarBannerItem(final Block block, final Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult place(final BlockPlaceContext ctx) {
        // Checks only run on the server with a real ServerPlayer. A null player fails outright.
        // Any other player, such as the client's own prediction, gets plain vanilla placement with
        // no war checks.
        if (!(ctx.getLevel() instanceof ServerLevel level)
                || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return ctx.getPlayer() == null
                    ? InteractionResult.FAIL
                    : super.place(ctx);
        }
        // super.place resolves the context the same way, so checking realCtx's position checks the
        // block that will actually be filled. Null means nothing can be placed here.
        final BlockPlaceContext realCtx = updatePlacementContext(ctx);
        if (realCtx == null) {
            return InteractionResult.FAIL;
        }
        // A non-null result is the refusal message; null means the spot is accepted.
        final Component problem = WarFight.checkBanner(
                player, level, realCtx.getClickedPos());
        if (problem != null) {
            player.sendSystemMessage(problem);
            return InteractionResult.FAIL;
        }
        // The original ctx is passed on because super.place resolves it again itself.
        final InteractionResult result = super.place(ctx);
        // Only a placement that took effect registers the banner.
        if (result.consumesAction()) {
            WarFight.bannerPlaced(player, realCtx.getClickedPos());
        }
        return result;
    }

    @Override
    public void appendHoverText(final ItemStack stack,
            final TooltipContext context, final List<Component> tooltip,
            final TooltipFlag flag) {
        tooltip.add(Component.literal(
                "Plant it in enemy land during a war window and hold it to "
                + "capture the chunk.").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(
                "Needs open sky. A defender nearby pauses it; leaving resets it.")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(
                "Generals, the Co-Ruler and the Ruler only.")
                .withStyle(ChatFormatting.GRAY));
    }
}
