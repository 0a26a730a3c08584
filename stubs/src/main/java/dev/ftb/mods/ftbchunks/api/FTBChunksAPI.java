// Stand-in for dev.ftb.mods.ftbchunks.api.FTBChunksAPI (FTB Chunks): entry point to the claim manager.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import net.neoforged.fml.ModList;

public final class FTBChunksAPI {
    private FTBChunksAPI() {}

    private static final API INSTANCE = new API();

    public static API api() {
        return INSTANCE;
    }

    public static final class API {
        private final ClaimedChunkManager manager = new ClaimedChunkManager();
        private boolean listening;

        private API() {}

        /** The manager is there while FTB Chunks is loaded. */
        public boolean isManagerLoaded() {
            return ModList.get().isLoaded("ftbchunks");
        }

        /** @throws IllegalStateException when the manager isn't loaded */
        public synchronized ClaimedChunkManager getManager() {
            if (!isManagerLoaded()) throw new IllegalStateException("FTB Chunks manager is not loaded");
            if (!listening && FTBTeamsAPI.api().isManagerLoaded()) {
                // claims of deleted teams go with them
                FTBTeamsAPI.api().getManager().onTeamDeleted(manager::teamDeleted);
                listening = true;
            }
            return manager;
        }
    }
}
