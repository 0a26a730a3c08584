// Stand-in for dev.ftb.mods.ftbchunks.api.ClaimedChunkManager (FTB Chunks): every claimed chunk and every team's chunk data, in memory.
package dev.ftb.mods.ftbchunks.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

/** Claims by position and chunk data by team id. A deleted team's claims are dropped. */
public final class ClaimedChunkManager {
    private final Map<ChunkDimPos, ClaimedChunk> claims = new LinkedHashMap<>();
    private final Map<UUID, ChunkTeamDataImpl> teamData = new LinkedHashMap<>();

    /** The claim on {@code pos}, or null. */
    public synchronized ClaimedChunk getChunk(ChunkDimPos pos) {
        return claims.get(pos);
    }

    public synchronized Collection<ClaimedChunk> getAllClaimedChunks() {
        return List.copyOf(claims.values());
    }

    public synchronized ChunkTeamData getOrCreateData(Team team) {
        return teamData.computeIfAbsent(team.getId(), id -> new ChunkTeamDataImpl(this, team));
    }

    /** Records a claim (used by the team data). */
    public synchronized void putClaim(ClaimedChunk chunk) {
        claims.put(chunk.getPos(), chunk);
    }

    /** Removes a claim (used by the team data). */
    public synchronized void removeClaim(ChunkDimPos pos) {
        claims.remove(pos);
    }

    /** Drops a deleted team's data and claims. */
    public synchronized void teamDeleted(Team team) {
        teamData.remove(team.getId());
        claims.values().removeIf(c -> c.getTeamData().getTeam().getId().equals(team.getId()));
    }
}
