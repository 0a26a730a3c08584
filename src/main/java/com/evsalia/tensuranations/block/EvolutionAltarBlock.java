/*
 * On a server-side right-click, opens EvolutionService for the player at this position; sneaking
 * is ignored and removing the block calls no service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.EvolutionService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The Evolution Altar, where charged gear evolves. */
public final class EvolutionAltarBlock extends ServiceBlock {

    public EvolutionAltarBlock() {
        super(BlockBehaviour.Properties.of().strength(5.0f),
                (player, pos, sneaking) -> EvolutionService.open(player, pos),
                null);
    }
}
