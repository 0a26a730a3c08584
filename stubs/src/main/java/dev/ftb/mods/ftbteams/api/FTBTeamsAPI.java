// Stand-in for dev.ftb.mods.ftbteams.api.FTBTeamsAPI (FTB Teams): entry point to the team manager.
package dev.ftb.mods.ftbteams.api;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class FTBTeamsAPI {
    private FTBTeamsAPI() {}

    private static final API INSTANCE = new API();

    public static API api() {
        return INSTANCE;
    }

    public static final class API {
        /** Teams belong to the running server's world: a new server starts with none. */
        private TeamManager manager;
        private MinecraftServer server;

        private API() {}

        /** The manager is there while FTB Teams is loaded. */
        public boolean isManagerLoaded() {
            // This is true whenever ftbteams is in the mod list, even with no server running; FTB
            // Teams has a manager only while a server has one loaded.
            return ModList.get().isLoaded("ftbteams");
        }

        /** @throws IllegalStateException when the manager isn't loaded */
        public synchronized TeamManager getManager() {
            if (!isManagerLoaded()) throw new IllegalStateException("FTB Teams manager is not loaded");
            // The new manager starts empty for each server, where FTB Teams loads the world's
            // saved teams.
            if (manager == null || server != ServerLifecycleHooks.getCurrentServer()) {
                manager = new TeamManager();
                server = ServerLifecycleHooks.getCurrentServer();
            }
            return manager;
        }
    }
}
