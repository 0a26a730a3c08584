/*
 * Places the lectern only where LecternService.checkPlace returns no refusal, and calls
 * LecternService.placed once the vanilla placement actually went through.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.LecternService;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Places the nation's Command Lectern after checking the spot. */
public final class CommandLecternItem extends CheckedBlockItem {

    public CommandLecternItem(final Block block, final Item.Properties props) {
        super(block, props, LecternService::checkPlace, LecternService::placed);
    }
}
