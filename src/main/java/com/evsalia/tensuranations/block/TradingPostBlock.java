/*
 * Right-clicks go to TradeService.use with the position, sneaking ignored; on a real server-side
 * removal WorkService.forget gets the level and position.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.TradeService;
import com.evsalia.tensuranations.server.WorkService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Lists, buys and barters between nations. */
public final class TradingPostBlock extends ServiceBlock {

    public TradingPostBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                (player, pos, sneaking) -> TradeService.use(player, pos),
                WorkService::forget);
    }
}
