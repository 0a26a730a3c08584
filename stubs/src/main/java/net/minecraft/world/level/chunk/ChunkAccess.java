// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft): a 16x16 column of a level with its structure starts and references.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The y of the top block of the column at chunk-local (x, z), of the heightmap's kind. */
    public abstract int getHeight(Heightmap.Types type, int x, int z);

    /** Structures starting in this chunk (none are generated here). */
    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        // Unlike Minecraft's ChunkAccess, storing a start or reference marks nothing as unsaved
        // here; the map entry is the only effect.
        structureStarts.put(structure, start);
    }

    /** Structures reaching into this chunk, with the chunks they start in. */
    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(structureReferences);
    }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }

    public boolean isInChunk(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }
}
