// Stand-in for dev.ftb.mods.ftbranks.api.FTBRanksAPI (FTB Ranks): entry point to the rank manager.
package dev.ftb.mods.ftbranks.api;

import net.neoforged.fml.ModList;

public final class FTBRanksAPI {
    private FTBRanksAPI() {}

    private static final RankManager MANAGER = new RankManager();

    /** @throws IllegalStateException when FTB Ranks isn't loaded */
    public static RankManager manager() {
        if (!ModList.get().isLoaded("ftbranks")) throw new IllegalStateException("FTB Ranks is not loaded");
        return MANAGER;
    }
}
