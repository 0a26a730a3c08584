package com.evsalia.tensuranations.compat;

import com.evsalia.tensuranations.data.Nation;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * One-way publisher from nation data to an optional map / claim layer.
 * {@link #NONE} does nothing; {@link FtbChunksMirror} manages FTB Chunks
 * teams and claims.
 */
public interface Mirror {

    /**
     * Every method has a no-op default, so NONE overrides nothing. It stands in when no claim
     * layer is in use.
     */
    Mirror NONE = new Mirror() { };

    /** Register event listeners. */
    default void init() {}

    /** Create teams, push looks, reconcile claims. */
    default void syncAll(MinecraftServer server) {}

    /** The nation renamed or recolored. */
    default void updateNation(MinecraftServer server, Nation nation) {}

    /**
     * Claim, unclaim and disband do nothing by default, so a layer overrides only what it
     * supports.
     */
    default void claim(MinecraftServer server, Nation nation, ChunkPos chunk) {}

    default void unclaim(MinecraftServer server, Nation nation, ChunkPos chunk) {}

    default void disband(MinecraftServer server, Nation nation) {}

    /**
     * The name of the other mod's team whose claim covers this chunk, or null
     * if nothing of theirs does (or the layer isn't installed).
     */
    default String foreignClaimAt(ServerLevel level, ChunkPos chunk) {
        // Null means no foreign claim, the same answer as when no layer is installed.
        return null;
    }
}
