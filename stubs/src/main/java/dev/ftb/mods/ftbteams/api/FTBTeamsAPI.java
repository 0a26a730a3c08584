// Stand-in for dev.ftb.mods.ftbteams.api.FTBTeamsAPI (FTB Teams): entry point to the team manager.
package dev.ftb.mods.ftbteams.api;

import net.neoforged.fml.ModList;

public final class FTBTeamsAPI {
    private FTBTeamsAPI() {}

    private static final API INSTANCE = new API();

    public static API api() {
        return INSTANCE;
    }

    public static final class API {
        private final TeamManager manager = new TeamManager();

        private API() {}

        /** The manager is there while FTB Teams is loaded. */
        public boolean isManagerLoaded() {
            return ModList.get().isLoaded("ftbteams");
        }

        /** @throws IllegalStateException when the manager isn't loaded */
        public TeamManager getManager() {
            if (!isManagerLoaded()) throw new IllegalStateException("FTB Teams manager is not loaded");
            return manager;
        }
    }
}
