// Stand-in for net.neoforged.fml.loading.FMLEnvironment (FML): the side the launcher runs as, settable before the mod is built.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side; the launcher sets it before it constructs the mod. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
