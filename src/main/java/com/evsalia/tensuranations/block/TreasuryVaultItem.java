/*
 * Placement is refused unless VaultService.checkPlace returns null, and VaultService.placed runs
 * only once the vault block has actually been set.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.VaultService;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Places the nation's Treasury Vault after checking the spot. */
public final class TreasuryVaultItem extends CheckedBlockItem {

    public TreasuryVaultItem(final Block block, final Item.Properties props) {
        super(block, props, VaultService::checkPlace, VaultService::placed);
    }
}
