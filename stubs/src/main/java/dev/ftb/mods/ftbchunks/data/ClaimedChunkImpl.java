// Stand-in for dev.ftb.mods.ftbchunks.data.ClaimedChunkImpl (FTB Chunks): a claim record: position, team data and claim time.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public record ClaimedChunkImpl(ChunkTeamData teamData, ChunkDimPos pos, long timeClaimed) implements ClaimedChunk {

    @Override public ChunkDimPos getPos() { return pos; }
    @Override public ChunkTeamData getTeamData() { return teamData; }
    @Override public long getTimeClaimed() { return timeClaimed; }

    @Override
    public String toString() {
        return "ClaimedChunk" + pos + " by " + teamData.getTeam().getShortName();
    }
}
