// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft): the client's copy of a level: blocks, chunks, heights, time and registries are read from the server level it mirrors (what the server would send); entities are its own.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Only chunks the server has loaded are known to the client; elsewhere it reads air. The client
 * cannot change blocks itself: setBlock, removeBlock and destroyBlock change nothing and say so.
 */
public class ClientLevel extends Level {
    private final Level source;

    /** The client's view of {@code source}, the server level the player is in. */
    public ClientLevel(Level source) {
        super(source.dimension(), true);
        this.source = source;
    }

    /** The server level this copy mirrors. */
    public Level source() {
        return source;
    }

    // ---- what the server sends -----------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? source.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? source.getBlockEntity(pos) : null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return hasChunk(x >> 4, z >> 4) ? source.getHeight(type, x, z) : getMinBuildHeight();
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return !hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || source.canSeeSky(pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return source.hasChunk(chunkX, chunkZ);
    }

    @Override
    public ChunkSource getChunkSource() {
        return source.getChunkSource();
    }

    /** The server's chunk when it is loaded; the client never loads chunks itself. */
    @Override
    public LevelChunk chunkAt(int chunkX, int chunkZ, boolean load) {
        return source.chunkAt(chunkX, chunkZ, false);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return chunkAt(chunkX, chunkZ, load);
    }

    @Override
    public long getGameTime() {
        // Both times are read live from the server level, so they never lag, whereas Minecraft's
        // client level advances its own clock between updates.
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return source.getRecipeManager();
    }

    /** A client level has no server. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    // ---- the client changes no blocks ----------------------------------------------

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Minecraft's client level does change its own blocks through these calls, for prediction
        // and server updates, and here all three refuse.
        return false;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return false;
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        return false;
    }
}
