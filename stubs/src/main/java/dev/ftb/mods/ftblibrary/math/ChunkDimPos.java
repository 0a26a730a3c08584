// Stand-in for dev.ftb.mods.ftblibrary.math.ChunkDimPos (FTB Library): a chunk position in a given dimension.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Chunk {@code x}, {@code z} of {@code dimension}. */
public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {

    public ChunkDimPos(ResourceKey<Level> dimension, ChunkPos pos) {
        this(dimension, pos.x, pos.z);
    }

    public ChunkPos chunkPos() {
        return new ChunkPos(x, z);
    }

    @Override
    public String toString() {
        return "[" + dimension.location() + ":" + x + ":" + z + "]";
    }
}
