// Stand-in for dev.ftb.mods.ftbchunks.api.ChunkTeamData (FTB Chunks): a team's claims and the claim/unclaim operations.
package dev.ftb.mods.ftbchunks.api;

import java.util.Collection;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.commands.CommandSourceStack;

public interface ChunkTeamData {

    Team getTeam();

    /**
     * Claims the chunk for this team, unless it is claimed already or a
     * {@code ClaimedChunkEvent.BEFORE_CLAIM} listener refuses.
     *
     * @param checkOnly only check, claim nothing
     */
    ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly);

    /** Releases this team's claim on the chunk, unless a {@code BEFORE_UNCLAIM} listener refuses. */
    ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly);

    Collection<ClaimedChunk> getClaimedChunks();
}
