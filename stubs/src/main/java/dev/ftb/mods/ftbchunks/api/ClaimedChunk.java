// Stand-in for dev.ftb.mods.ftbchunks.api.ClaimedChunk (FTB Chunks): one chunk claimed by a team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunk {

    ChunkDimPos getPos();

    /** The claiming team's chunk data. */
    ChunkTeamData getTeamData();

    /** Game time of the claim. */
    long getTimeClaimed();
}
