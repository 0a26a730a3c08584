/*
 * Binds the CheckedBlockItem hooks to CircleService with the kind read from the block; the cast
 * requires the item to be built with a CircleFocusBlock, or both hooks throw ClassCastException.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.CircleService;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Places a circle focus after checking the spot for its kind of circle. */
public final class CircleFocusItem extends CheckedBlockItem {

    public CircleFocusItem(final Block block, final Item.Properties props) {
        // The kind of circle comes from the focus block this item places.
        super(block, props,
                (player, level, pos) -> CircleService.checkPlace(
                        player, level, pos, ((CircleFocusBlock) block).kind),
                (player, level, pos) -> CircleService.placed(
                        player, level, pos, ((CircleFocusBlock) block).kind));
    }
}
