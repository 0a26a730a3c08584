/*
 * Both altar kinds open PactService on right-click, ignoring sneaking; holy is only stored here,
 * public for code that must tell the Hero's altar from the Demon Lord's.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.PactService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A pact altar: the Demon Lord's, or the Hero's when holy. */
public final class PactAltarBlock extends ServiceBlock {

    /** True for the Hero's altar, false for the Demon Lord's. */
    public final boolean holy;

    public PactAltarBlock(final boolean holy) {
        super(BlockBehaviour.Properties.of().strength(5.0f),
                (player, pos, sneaking) -> PactService.open(player, pos),
                null);
        this.holy = holy;
    }
}
