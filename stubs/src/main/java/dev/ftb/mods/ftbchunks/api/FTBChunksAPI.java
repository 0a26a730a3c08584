// Stand-in for dev.ftb.mods.ftbchunks.api.FTBChunksAPI (FTB Chunks): entry point to the claim manager.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.TeamManager;
import net.neoforged.fml.ModList;

public final class FTBChunksAPI {
    private FTBChunksAPI() {}

    private static final API INSTANCE = new API();

    public static API api() {
        return INSTANCE;
    }

    public static final class API {
        /** Claims belong to the running server's world, with its teams. */
        private ClaimedChunkManager manager;
        private TeamManager teams;

        private API() {}

        /** The manager is there while FTB Chunks is loaded. */
        public boolean isManagerLoaded() {
            // True whenever the mod is present, even before a server starts, whereas FTB Chunks
            // answers true only once claim data is loaded.
            return ModList.get().isLoaded("ftbchunks");
        }

        /** @throws IllegalStateException when the manager isn't loaded */
        public synchronized ClaimedChunkManager getManager() {
            if (!isManagerLoaded()) throw new IllegalStateException("FTB Chunks manager is not loaded");
            TeamManager current = FTBTeamsAPI.api().isManagerLoaded() ? FTBTeamsAPI.api().getManager() : null;
            if (manager == null || current != teams) {
                manager = new ClaimedChunkManager();
                teams = current;
                // claims of deleted teams go with them
                if (current != null) current.onTeamDeleted(manager::teamDeleted);
            }
            return manager;
        }
    }
}
