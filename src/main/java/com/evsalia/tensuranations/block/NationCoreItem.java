/*
 * Founding goes through CheckedBlockItem: NationService.checkFounding vets the spot, and
 * NationService.found runs only after the core was actually placed.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.NationService;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Places a Nation Core, founding a nation at that spot. */
public final class NationCoreItem extends CheckedBlockItem {

    public NationCoreItem(final Block block, final Item.Properties props) {
        super(block, props, NationService::checkFounding, NationService::found);
    }
}
