/*
 * A service block for circle foci: a right-click passes the player, position, this block's kind
 * and the sneak flag to CircleService.use, and real removal calls CircleService.forget.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.CircleService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The focus at the center of a revival or teleport circle. */
public final class CircleFocusBlock extends ServiceBlock {

    /** The kind of circle: "revival" or "teleport". */
    public final String kind;

    public CircleFocusBlock(final String kind) {
        super(BlockBehaviour.Properties.of().strength(3.0f),
                (player, pos, sneaking) -> CircleService.use(
                        player, pos, kind, sneaking),
                CircleService::forget);
        this.kind = kind;
    }
}
