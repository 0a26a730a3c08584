/*
 * A block item whose tooltip gets two fixed lines given at construction, the first in gold and the
 * second in gray. The stack, context and flag are ignored, so every copy shows the same text,
 * appended after whatever the tooltip already holds.
 */
package com.evsalia.tensuranations.block;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** A block item with a two-line tooltip. */
public final class DescribedBlockItem extends BlockItem {

    private final String line1;
    private final String line2;

    public DescribedBlockItem(final Block block, final Item.Properties props,
            final String line1, final String line2) {
        super(block, props);
        this.line1 = line1;
        this.line2 = line2;
    }

    @Override
    public void appendHoverText(final ItemStack stack,
            final TooltipContext context, final List<Component> tooltip,
            final TooltipFlag flag) {
        tooltip.add(Component.literal(line1).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(line2).withStyle(ChatFormatting.GRAY));
    }
}
