/*
 * Routes server-side right-clicks with the sneak flag to VaultService.use; no removal hook is set,
 * so breaking notifies no service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.VaultService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The nation's Treasury Vault. Sneaking packs it up. */
public final class TreasuryVaultBlock extends ServiceBlock {

    public TreasuryVaultBlock() {
        super(BlockBehaviour.Properties.of().strength(3.0f),
                VaultService::use,
                null);
    }
}
