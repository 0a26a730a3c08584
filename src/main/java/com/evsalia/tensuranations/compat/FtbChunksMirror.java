/*
 * Publishes nation data into FTB Teams and FTB Chunks: each nation gets a server team found by the
 * nation's id, and each of its land chunks becomes a claim of that team. The sync, update, claim,
 * unclaim and disband paths return early unless both FTB managers are loaded and the mirror option
 * is on. Claim and unclaim set a per-thread flag around the FTB call, so the BEFORE_CLAIM and
 * BEFORE_UNCLAIM handlers that init registers let the mirror through while refusing players'
 * manual claims and the unclaiming of nation land. foreignClaimAt reads FTB's claim map back to
 * report claims held by teams that are not nations.
 */
package com.evsalia.tensuranations.compat;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.server.Protection;

import dev.architectury.event.CompoundEventResult;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.FTBChunksProperties;
import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.PrivacyMode;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.data.ServerTeam;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * FTB Chunks mirror: every nation is an FTB team (created once from the nation's
 * name and colour), and each of its land chunks is a claim on that team, so
 * FTB's map and protection work on nation land.
 */
public final class FtbChunksMirror implements Mirror {

    /** True while {@link #claim}/{@link #unclaim} drive FTB, so the event
     *  handlers below let those calls through. */
    private static final ThreadLocal<Boolean> MIRRORING = ThreadLocal.withInitial(() -> false);

    @Override
    public void init() {
        // Manual FTB claims are refused (unless configured otherwise), and
        // nation land can't be unclaimed through FTB.
        ClaimedChunkEvent.BEFORE_CLAIM.register(FtbChunksMirror::beforeClaim);
        ClaimedChunkEvent.BEFORE_UNCLAIM.register(FtbChunksMirror::beforeUnclaim);
    }

    /**
     * Passes while mirroring or when blocking is off. With ops allowed to claim, a source at
     * permission level 2 or more passes only if it has no player behind it or its player is in
     * Protection.BYPASS. An op player outside that set is still refused, as is every non-op
     * source.
     */
    private static CompoundEventResult<ClaimResult> beforeClaim(CommandSourceStack source, ClaimedChunk chunk) {
        if (MIRRORING.get()) return CompoundEventResult.pass();
        if (!Config.FTB_BLOCK_MANUAL_CLAIMS.get()) return CompoundEventResult.pass();
        if (Config.FTB_OPS_CAN_CLAIM.get() && source.hasPermission(2)) {
            ServerPlayer player = source.getPlayer();
            if (player == null || Protection.BYPASS.contains(player.getUUID())) {
                return CompoundEventResult.pass();
            }
        }
        // interruptFalse stops the claim and hands FTB this custom problem as the reason shown to
        // the claimer.
        return CompoundEventResult.interruptFalse(ClaimResult.customProblem(
                "Land is claimed with a Nation Core. Found a nation, then buy land"
                        + " from the Land tab of the Nations menu."));
    }

    private static CompoundEventResult<ClaimResult> beforeUnclaim(CommandSourceStack source, ClaimedChunk chunk) {
        if (MIRRORING.get()) return CompoundEventResult.pass();
        // A chunk counts as nation land when its FTB team's id is a nation id, which matches how
        // team() looks up each nation's team by nation.id.
        Nation theirs = NationData.get(source.getServer())
                .byId(chunk.getTeamData().getTeam().getId());
        if (theirs != null) {
            return CompoundEventResult.interruptFalse(ClaimResult.customProblem(
                    "This is nation land. Release it with /nation unclaim."));
        }
        return CompoundEventResult.pass();
    }

    /**
     * Callers return silently when this is false. A later syncAll adds any claims that were
     * missed, but it never removes claims that should have been dropped.
     */
    private static boolean ready() {
        return FTBChunksAPI.api().isManagerLoaded()
                && FTBTeamsAPI.api().isManagerLoaded()
                && Config.FTB_MIRROR.get();
    }

    /** Server source with no feedback output and permission level 4. */
    private static CommandSourceStack source(MinecraftServer server) {
        // Level 4 is the highest permission level, and the suppressed output keeps the mirror's
        // FTB calls from printing feedback.
        return server.createCommandSourceStack()
                .withSuppressedOutput()
                .withPermission(4);
    }

    private static ResourceKey<Level> dim(Nation nation) {
        // nation.dimension is a resource location string such as "minecraft:overworld". parse
        // throws on a malformed id, and that exception reaches the caller.
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(nation.dimension));
    }

    /**
     * The FTB team name: letters, digits and underscore only, and 3 to 32
     * characters.
     */
    private static String teamName(Nation nation) {
        // Example: "Tempest Federation!" becomes "TempestFederation", "Jo" becomes "NationJo", and
        // a name with no usable characters becomes "Nation". Padding happens before truncation, so
        // a padded name is at most 8 characters and is never cut.
        String clean = nation.name.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.length() < 3) clean = "Nation" + clean;
        if (clean.length() > 32) clean = clean.substring(0, 32);
        return clean;
    }

    /**
     * The FTB team for a nation, created the first time and found by id after
     * that (so it survives renames).
     */
    private static Team team(MinecraftServer server, Nation nation) {
        var manager = FTBTeamsAPI.api().getManager();
        Optional<Team> existing = manager.getTeamByID(nation.id);
        // Later calls reuse the existing team, so the stripped team name is fixed at creation;
        // only the display name and colour follow the nation afterwards.
        if (existing.isPresent()) return existing.get();
        try {
            Team team = manager.createServerTeam(source(server), teamName(nation),
                    "Tensura Nations land", Color4I.rgb(nation.color), nation.id);
            // Nation land is open to everyone in FTB's eyes, with PvP on and
            // explosions and mob griefing off.
            team.setProperty(FTBChunksProperties.BLOCK_EDIT_MODE, PrivacyMode.PUBLIC);
            team.setProperty(FTBChunksProperties.BLOCK_INTERACT_MODE, PrivacyMode.PUBLIC);
            team.setProperty(FTBChunksProperties.BLOCK_EDIT_AND_INTERACT_MODE, PrivacyMode.PUBLIC);
            team.setProperty(FTBChunksProperties.ENTITY_INTERACT_MODE, PrivacyMode.PUBLIC);
            team.setProperty(FTBChunksProperties.NONLIVING_ENTITY_ATTACK_MODE, PrivacyMode.PUBLIC);
            team.setProperty(FTBChunksProperties.CLAIM_VISIBILITY, PrivacyMode.PUBLIC);
            team.setProperty(FTBChunksProperties.ALLOW_PVP, true);
            team.setProperty(FTBChunksProperties.ALLOW_EXPLOSIONS, false);
            team.setProperty(FTBChunksProperties.ALLOW_MOB_GRIEFING, false);
            // The display name set here holds the nation's full name, unlike the stripped team
            // name passed to createServerTeam.
            applyLook(server, team, nation);
            return team;
        } catch (Exception e) {
            // A failed creation returns null, and callers skip the nation. Nothing is cached, so
            // the next call tries to create the team again.
            TensuraNations.LOG.warn("[Tensura Nations] Couldn't create the FTB team for {}: {}",
                    nation.name, e.toString());
            return null;
        }
    }

    /** Display name and colour follow the nation across renames and recolours. */
    private static void applyLook(MinecraftServer server, Team team, Nation nation) {
        team.setProperty(TeamProperties.DISPLAY_NAME, nation.name);
        team.setProperty(TeamProperties.COLOR, Color4I.rgb(nation.color));
        // The property changes are marked for saving, and each of the two changed properties is
        // then synced separately.
        team.markDirty();
        team.syncOnePropertyToAll(server, TeamProperties.DISPLAY_NAME, nation.name);
        team.syncOnePropertyToAll(server, TeamProperties.COLOR, Color4I.rgb(nation.color));
    }

    @Override
    public void syncAll(MinecraftServer server) {
        if (!ready()) return;
        var chunks = FTBChunksAPI.api().getManager();
        for (Nation nation : NationData.get(server).all()) {
            Team team = team(server, nation);
            if (team == null) continue;
            // Reassert the look so the FTB team matches the nation's current
            // name and colour.
            applyLook(server, team, nation);
            // nation.chunks holds packed ChunkPos longs, which new ChunkPos(long) unpacks into x
            // and z.
            for (long chunk : nation.chunks) {
                ChunkDimPos pos = new ChunkDimPos(dim(nation), new ChunkPos(chunk));
                // Only claim chunks FTB doesn't know about yet.
                if (chunks.getChunk(pos) == null) {
                    claim(server, nation, pos.chunkPos());
                }
            }
        }
    }

    @Override
    public void updateNation(MinecraftServer server, Nation nation) {
        if (!ready()) return;
        Team team = team(server, nation);
        // team() creates the team if it does not exist yet, so a rename or recolour can also be
        // the point where the team first appears.
        if (team != null) applyLook(server, team, nation);
    }

    @Override
    public void claim(MinecraftServer server, Nation nation, ChunkPos chunk) {
        if (!ready()) return;
        Team team = team(server, nation);
        if (team == null) return;
        ChunkTeamData data = FTBChunksAPI.api().getManager().getOrCreateData(team);
        // The finally block clears the flag even if FTB throws; otherwise the handlers would keep
        // letting every claim and unclaim on this thread through.
        MIRRORING.set(true);
        try {
            ClaimResult result = data.claim(source(server), new ChunkDimPos(dim(nation), chunk), false);
            // A refused claim is only logged at debug level, and the nation's own chunk data is
            // left unchanged.
            if (!result.isSuccess()) {
                TensuraNations.LOG.debug("[Tensura Nations] FTB claim at {} for {}: {}",
                        chunk, nation.name, result.getResultId());
            }
        } finally {
            MIRRORING.set(false);
        }
    }

    @Override
    public void unclaim(MinecraftServer server, Nation nation, ChunkPos chunk) {
        if (!ready()) return;
        // Unlike claim, this only looks the team up and never creates one, so a nation without an
        // FTB team is a no-op.
        Optional<Team> team = FTBTeamsAPI.api().getManager().getTeamByID(nation.id);
        if (team.isEmpty()) return;
        ChunkTeamData data = FTBChunksAPI.api().getManager().getOrCreateData(team.get());
        MIRRORING.set(true);
        try {
            data.unclaim(source(server), new ChunkDimPos(dim(nation), chunk), false);
        } finally {
            MIRRORING.set(false);
        }
    }

    @Override
    public void disband(MinecraftServer server, Nation nation) {
        if (!ready()) return;
        // Every chunk is unclaimed before the team is deleted. Each unclaim repeats the ready
        // check and the team lookup.
        for (long chunk : nation.chunks.toLongArray()) {
            unclaim(server, nation, new ChunkPos(chunk));
        }
        FTBTeamsAPI.api().getManager().getTeamByID(nation.id).ifPresent(team -> {
            try {
                // Only a ServerTeam is deleted here. A team of any other kind is kept, and a
                // failed delete is only logged at debug level.
                if (team instanceof ServerTeam serverTeam) serverTeam.delete(source(server));
            } catch (Exception e) {
                TensuraNations.LOG.debug("[Tensura Nations] Couldn't delete FTB team {}: {}",
                        nation.name, e.toString());
            }
        });
    }

    @Override
    public String foreignClaimAt(ServerLevel level, ChunkPos chunk) {
        // Only the chunks manager is checked, not the mirror option, so foreign claims are still
        // reported when mirroring is turned off.
        if (!FTBChunksAPI.api().isManagerLoaded()) return null;
        ClaimedChunk claim = FTBChunksAPI.api().getManager()
                .getChunk(new ChunkDimPos(level.dimension(), chunk));
        if (claim == null) return null;
        Team team = claim.getTeamData().getTeam();
        // A team that belongs to a nation is our own mirror, not a foreign claim.
        if (NationData.get(level.getServer()).byId(team.getId()) != null) return null;
        // Returns the claiming team's name as plain text, for example the name of a player's own
        // FTB team.
        return team.getName().getString();
    }
}
