// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft): a loaded chunk; a view onto its level's blocks and block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // A position outside this chunk is read from the level at that position; Minecraft's
        // LevelChunk masks x and z to 0..15, so it reads this chunk's own column instead.
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isInChunk(pos) ? level.getBlockEntity(pos) : null;
    }

    /** The block entities in this chunk by position (a snapshot). */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntitiesIn(chunkPos)) out.put(be.getBlockPos(), be);
        return out;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, chunkPos.getBlockX(x & 15), chunkPos.getBlockZ(z & 15)) - 1;
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public String toString() {
        return "LevelChunk" + chunkPos + " in " + level.dimension().location();
    }
}
