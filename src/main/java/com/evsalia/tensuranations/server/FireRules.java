package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Fire policy inside nation land. Off unless NO_FIRE_SPREAD is enabled. */
public final class FireRules {
    private FireRules() { }

    /** Let it burn naturally. */
    public static final int NORMAL = 0;
    /** Keep the fire. */
    public static final int KEEP = 1;
    /** Put the fire out. */
    public static final int PUT_OUT = 2;

    /** Decides how a fire at the given position is handled. */
    public static int check(ServerLevel level, BlockPos firePos) {
        // Any exception inside falls back to NORMAL.
        try {
        if (!Config.NO_FIRE_SPREAD.get()) return NORMAL;           // off = vanilla everywhere
        if (level.getServer() == null) return NORMAL;
        NationData data = NationData.get(level.getServer());
        // the fire's OWN cell first, then two blocks out in each horizontal direction.
        Nation owner = data.ownerAt(level, firePos);
        if (owner == null) {
            // Only four points two blocks out are probed, not diagonals, so fire just outside a
            // claim edge can still count as inside.
            for (BlockPos p : new BlockPos[] { firePos.east(2), firePos.west(2),
                                               firePos.north(2), firePos.south(2) }) {
                owner = data.ownerAt(level, p);
                if (owner != null) break;
            }
        }
        if (owner == null) return NORMAL;  // unclaimed land: vanilla behaviour
        if (owner.atWar()) {               // at war: report the fire as war damage and let it burn
            WarDamage.nearFire(level, firePos);
            return NORMAL;
        }
        // Fire on an infiniburn block (e.g. netherrack) is kept.
        if (level.getBlockState(firePos.below()).is(level.dimensionType().infiniburn())) return KEEP;
        // Not within any work core: put it out.
        if (WorkService.coreOf(level, firePos) == null) return PUT_OUT;
        // Inside a work core the fire is kept.
        return KEEP;
        } catch (Throwable t) { return NORMAL; }  // on error fall back to vanilla behaviour
    }
}
