package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WarFight;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** The war banner, planted in enemy land during a war window to capture the chunk. */
public final class WarBannerItem extends CheckedBlockItem {

    public WarBannerItem(final Block block, final Item.Properties props) {
        // The spot is checked by WarFight, which registers the banner once it stands.
        super(block, props, WarFight::checkBanner, (player, level, pos) -> WarFight.bannerPlaced(player, pos));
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
