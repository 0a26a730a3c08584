// Stand-in for dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl (FTB Chunks): one team's claims, with the claim/unclaim checks and events.
package dev.ftb.mods.ftbchunks.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dev.architectury.event.CompoundEventResult;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.commands.CommandSourceStack;

public final class ChunkTeamDataImpl implements ChunkTeamData {
    private final ClaimedChunkManager manager;
    private final Team team;

    public ChunkTeamDataImpl(ClaimedChunkManager manager, Team team) {
        this.manager = manager;
        this.team = team;
    }

    @Override
    public Team getTeam() {
        return team;
    }

    @Override
    public ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        // Unlike FTB Chunks, only an existing claim refuses a claim before the event here; no
        // claim limit or forbidden dimension is checked.
        if (manager.getChunk(pos) != null) return ClaimResult.StandardProblem.ALREADY_CLAIMED;
        long time = source.getLevel() == null ? 0L : source.getLevel().getGameTime();
        ClaimedChunk chunk = new ClaimedChunkImpl(this, pos, time);
        CompoundEventResult<ClaimResult> answer = ClaimedChunkEvent.BEFORE_CLAIM.invoker().before(source, chunk);
        if (answer.isFalse()) {
            return answer.object() == null ? ClaimResult.customProblem("Claim refused") : answer.object();
        }
        if (!checkOnly) manager.putClaim(chunk);
        return ClaimResult.success();
    }

    @Override
    public ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        ClaimedChunk chunk = manager.getChunk(pos);
        if (chunk == null) return ClaimResult.StandardProblem.NOT_CLAIMED;
        if (chunk.getTeamData() != this) return ClaimResult.StandardProblem.NOT_OWNER;
        CompoundEventResult<ClaimResult> answer = ClaimedChunkEvent.BEFORE_UNCLAIM.invoker().before(source, chunk);
        if (answer.isFalse()) {
            return answer.object() == null ? ClaimResult.customProblem("Unclaim refused") : answer.object();
        }
        if (!checkOnly) manager.removeClaim(pos);
        return ClaimResult.success();
    }

    @Override
    public Collection<ClaimedChunk> getClaimedChunks() {
        List<ClaimedChunk> out = new ArrayList<>();
        for (ClaimedChunk chunk : manager.getAllClaimedChunks()) {
            if (chunk.getTeamData() == this) out.add(chunk);
        }
        return out;
    }
}
