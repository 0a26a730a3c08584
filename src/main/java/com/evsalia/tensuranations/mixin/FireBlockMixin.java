package com.evsalia.tensuranations.mixin;

import com.evsalia.tensuranations.server.FireRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets FireRules stop fire from ticking: 0 lets vanilla run, 2 removes the fire,
 *  anything else skips this tick and schedules another. */
@Mixin(FireBlock.class)
public abstract class FireBlockMixin {

    /**
     * Runs before the vanilla tick. Any non-zero verdict cancels it, so that tick neither spreads
     * nor burns anything.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void tensura_nations$peacefulFire(BlockState state, ServerLevel level,
                                              BlockPos pos, RandomSource random,
                                              CallbackInfo ci) {
        int verdict = FireRules.check(level, pos);
        if (verdict == 0) return;

        // Cancelling also skips vanilla's own rescheduling. For any verdict other than 2, the next
        // tick has to be scheduled here, or the fire would never tick again.
        ci.cancel();
        // Verdict 2 removes the fire outright. Every other non-zero value checks back 30 to 39
        // ticks later.
        if (verdict == 2) {
            level.removeBlock(pos, false);
        } else {
            // skip this tick but check back later
            level.scheduleTick(pos, (Block) (Object) this, 30 + random.nextInt(10));
        }
    }
}
