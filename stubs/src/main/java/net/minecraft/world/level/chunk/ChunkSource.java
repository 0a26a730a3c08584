// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft): hands out a level's chunks; only loaded ones unless asked to load.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The chunk; with {@code load} false, null when it is not loaded. Every chunk is complete (FULL). */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The status argument is never read here; in Minecraft it sets how far along in generation
        // the returned chunk must be.
        return level.chunkAt(x, z, load);
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return getChunk(x, z, ChunkStatus.FULL, load);
    }

    /** The chunk if loaded, without loading it. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.chunkAt(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    public int getLoadedChunksCount() {
        return level.loadedChunkCount();
    }

    public String gatherStats() {
        return "Loaded chunks: " + getLoadedChunksCount();
    }
}
