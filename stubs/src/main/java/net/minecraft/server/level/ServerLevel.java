// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft): a server's level: its players, saved data, forced chunks, ticking and saving of its blocks and entities.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Ticking (from the server's tick): game and day time, due scheduled block ticks, block entity
 * tickers in loaded chunks, then the listed non-player entities (with EntityTickEvent Pre/Post;
 * players are ticked by the player list). Every 100 ticks, chunks that are neither forced nor near
 * a player are unloaded (their blocks stay).
 *
 * <p>Saving ({@link #save}) writes the saved data to {@code <dimension folder>/data/<name>.dat}
 * and the set blocks, block entities, time and non-player entities to
 * {@code <dimension folder>/stand_in_level.dat} (gzip NBT); the dimension folder is the world
 * folder for the overworld, {@code DIM-1} / {@code DIM1} for the nether / end, and
 * {@code dimensions/<ns>/<path>} otherwise. The blocks are read back when the level is made,
 * the entities on its first tick.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final String LEVEL_FILE = "stand_in_level.dat";
    private static final int UNLOAD_INTERVAL = 100;

    private final MinecraftServer server;
    private DimensionDataStorage dataStorage;
    private ListTag pendingEntities;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        readLevelFile();
    }

    // ----- identity -----

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** The game rules are the world's: the overworld keeps them for every level. */
    @Override
    public GameRules getGameRules() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? super.getGameRules() : overworld.getGameRules();
    }

    /** The online players whose level is this one. */
    @Override
    public List<ServerPlayer> players() {
        // A new filtered list is built on every call, so changing the returned list changes
        // nothing, whereas the game returns the level's own player list.
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isRemoved() && p.level() == this) out.add(p);
        }
        return out;
    }

    @Override
    public ServerPlayer getPlayerByUUID(UUID id) {
        for (ServerPlayer p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** The live entity (or player) with the UUID in this level, or null. */
    public Entity getEntity(UUID id) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    // ----- folders and saved data -----

    /** The folder this dimension saves in. */
    public Path getDimensionFolder() {
        Path root = server.getWorldPath(LevelResource.ROOT);
        if (dimension() == Level.OVERWORLD) return root;
        if (dimension() == Level.NETHER) return root.resolve("DIM-1");
        if (dimension() == Level.END) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension().location().getNamespace())
                .resolve(dimension().location().getPath());
    }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new DimensionDataStorage(getDimensionFolder().resolve("data").toFile(), server.registryAccess());
        }
        return dataStorage;
    }

    // ----- forced chunks -----

    private ForcedChunksSavedData forced() {
        return getDataStorage().computeIfAbsent(ForcedChunksSavedData.factory(), ForcedChunksSavedData.FILE_ID);
    }

    /** The packed positions of the forced chunks. */
    public LongSet getForcedChunks() {
        return LongSets.unmodifiable(forced().getChunks());
    }

    /** Forces or releases a chunk; true when that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        ForcedChunksSavedData data = forced();
        long key = ChunkPos.asLong(chunkX, chunkZ);
        boolean changed = add ? data.getChunks().add(key) : data.getChunks().remove(key);
        data.setDirty(changed || data.isDirty());
        if (add) loadedChunks.add(key);
        return changed;
    }

    @Override
    protected boolean isForcedChunk(long chunk) {
        return forced().getChunks().contains(chunk);
    }

    // ----- effects (not simulated; nothing recorded) -----

    /** Particles are not simulated: no player gets any, so 0. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xOffset, double yOffset, double zOffset, double speed) {
        return 0;
    }

    /** Particles are not simulated: nothing is sent, so false. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        return false;
    }

    // ----- ticking -----

    public void tick(BooleanSupplier hasTimeLeft) {
        // There is no weather, sleep skipping, mob spawning or random block ticking here, all of
        // which the game's level tick runs.
        if (pendingEntities != null) readEntities();
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        runScheduledTicks();
        tickBlockEntities();
        tickEntities();
        if (gameTime % UNLOAD_INTERVAL == 0) {
            loadedChunks.removeIf((long key) -> !isForcedChunk(key)
                    && !nearPlayer(ChunkPos.getX(key), ChunkPos.getZ(key)));
        }
    }

    /**
     * Every due tick runs in one pass, in list order and with no limit per tick, while the game
     * orders block ticks by time and priority and caps how many run each tick.
     */
    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.time() <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity be : allBlockEntities()) {
            if (be.isRemoved()) continue;
            BlockPos pos = be.getBlockPos();
            if (!hasChunkAt(pos)) continue;
            BlockState state = be.getBlockState();
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, pos, state, be);
        }
    }

    private void tickEntities() {
        for (Entity e : liveEntities()) {
            if (e instanceof Player || e.isRemoved() || e.level() != this) continue;
            EntityTickEvent.Pre pre = new EntityTickEvent.Pre(e);
            NeoForge.EVENT_BUS.post(pre);
            if (pre.isCanceled()) continue;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
    }

    // ----- saving and loading -----

    /** Saves the saved data and (unless skipSave) the level file. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        // Progress and flush are ignored and the saved data is written even when skipSave is true,
        // whereas the game saves nothing then; no LevelEvent.Save is posted here.
        getDataStorage().save();
        if (!skipSave) writeLevelFile();
    }

    private void writeLevelFile() {
        CompoundTag root = new CompoundTag();
        root.putLong("Time", gameTime);
        root.putLong("DayTime", dayTime);
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> e : allSetBlocks().entrySet()) {
            CompoundTag b = new CompoundTag();
            b.putLong("pos", e.getKey());
            b.put("state", NbtUtils.writeBlockState(e.getValue()));
            blocks.add(b);
        }
        root.put("blocks", blocks);
        ListTag bes = new ListTag();
        for (BlockEntity be : allBlockEntities()) {
            try {
                bes.add(be.saveWithFullMetadata(registryAccess()));
            } catch (RuntimeException notRegistered) {
                // a block entity whose type is not registered cannot be read back; leave it out
            }
        }
        root.put("block_entities", bes);
        ListTag ents = pendingEntities != null ? pendingEntities : new ListTag();
        if (pendingEntities == null) {
            for (Entity e : liveEntities()) {
                if (e instanceof Player) continue;
                CompoundTag t = new CompoundTag();
                if (e.save(t)) ents.add(t);
            }
        }
        root.put("entities", ents);
        Path file = getDimensionFolder().resolve(LEVEL_FILE);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save level " + file, e);
        }
    }

    private void readLevelFile() {
        Path file = getDimensionFolder().resolve(LEVEL_FILE);
        if (!Files.exists(file)) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read level " + file, e);
        }
        gameTime = root.getLong("Time");
        dayTime = root.getLong("DayTime");
        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            restoreBlock(BlockPos.of(b.getLong("pos")),
                    NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(),
                            b.getCompound("state")));
        }
        ListTag bes = root.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag t = bes.getCompound(i);
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), t, registryAccess());
            if (be != null) setBlockEntity(be);
        }
        pendingEntities = root.getList("entities", Tag.TAG_COMPOUND);
        loadedChunks.clear();
    }

    /** Adds the saved entities back (first tick, so the server and its levels exist). */
    private void readEntities() {
        ListTag ents = pendingEntities;
        pendingEntities = null;
        for (int i = 0; i < ents.size(); i++) {
            EntityType.create(ents.getCompound(i), this).ifPresent(e -> addEntity(e, true));
        }
    }

    /** The level file of this dimension (for tools and tests). */
    public File getLevelFile() {
        return getDimensionFolder().resolve(LEVEL_FILE).toFile();
    }
}
