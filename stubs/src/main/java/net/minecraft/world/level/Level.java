// Stand-in for net.minecraft.world.level.Level (Minecraft): a flat world that remembers the blocks, block entities and entities code puts in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The world is flat unless code sets blocks: bedrock at the bottom layer, stone up to y=60, dirt
 * at 61..63 and a grass block at y=64 ({@link #SURFACE_Y}), air above. Set blocks are kept per
 * column over that. Heights and {@link #canSeeSky} follow the blocks. A chunk counts as loaded
 * when code loaded it (reading or setting a block there, or getChunk with loading), when it is
 * forced, or when a player of this level is within {@link #VIEW_DISTANCE} chunks of it.
 *
 * <p>Setting a block calls the old state's {@code onRemove}, keeps or replaces the block entity,
 * calls the new state's {@code onPlace}, tells the neighbours (with {@link Block#UPDATE_NEIGHBORS})
 * and lets them update their shape (unless {@link Block#UPDATE_KNOWN_SHAPE}), as the game does.
 * No light, physics or fluid flow.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** The y of the grass surface of the flat world. */
    public static final int SURFACE_Y = 64;
    /** Chunks within this distance of a player count as loaded. */
    public static final int VIEW_DISTANCE = 10;
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final GameRules gameRules = new GameRules();
    private final ChunkSource chunkSource = new ChunkSource(this);

    /** Set blocks by column (x, z packed) and y. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    /** Block entities by chunk, then by packed position. */
    private final Map<Long, LinkedHashMap<Long, BlockEntity>> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected final LongSet loadedChunks = new LongOpenHashSet();
    private final Map<Long, LevelChunk> chunkViews = new HashMap<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    protected long gameTime;
    protected long dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;
    private BlockPos sharedSpawnPos;
    private float sharedSpawnAngle;
    private RegistryAccess builtInAccess;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = dimension == NETHER ? DimensionType.NETHER_TYPE
                : dimension == END ? DimensionType.END_TYPE : DimensionType.OVERWORLD_TYPE;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    // ======================================================================================
    // identity

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        // Built lazily from the built-in registries only. Registries the game loads from data,
        // such as enchantments or biomes, are not in it, unlike the game, where a level gets the
        // server's full registry access.
        if (builtInAccess == null) builtInAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return builtInAccess;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The chunk's inhabited time is always 0 and the moon brightness always 1.0 here. The game
        // takes both from the loaded chunk and the moon phase, so local difficulty never grows
        // with time spent in a chunk.
        return new DifficultyInstance(difficulty, getDayTime(), 0L, 1.0f);
    }

    public FeatureFlagSet enabledFeatures() {
        // Always an empty set here. A game world has at least the vanilla feature flag enabled.
        return FeatureFlagSet.of();
    }

    /** The server's recipes, or null without a server. */
    public RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        return server == null ? null : server.getRecipeManager();
    }

    /** The server's brewing recipes, or null without a server. */
    public PotionBrewing potionBrewing() {
        MinecraftServer server = getServer();
        return server == null ? null : server.potionBrewing();
    }

    // ======================================================================================
    // time

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Daylight: time of day before 13000 or from 23000 on, in a dimension with a sky. */
    public boolean isDay() {
        // Unlike the game, which uses the sky darkness worked out each tick in a dimension without
        // fixed time, this goes by the time of day alone. For example, dayTime 25000 gives t =
        // 1000, which is day.
        long t = Math.floorMod(dayTime, 24000L);
        return dimensionType.hasSkyLight() && (t < 13000 || t >= 23000);
    }

    public boolean isNight() {
        return dimensionType.hasSkyLight() && !isDay();
    }

    /** There is no weather here. */
    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    // ======================================================================================
    // spawn

    public BlockPos getSharedSpawnPos() {
        if (sharedSpawnPos == null) {
            sharedSpawnPos = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        }
        return sharedSpawnPos;
    }

    public float getSharedSpawnAngle() {
        return sharedSpawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
        this.sharedSpawnAngle = angle;
    }

    // ======================================================================================
    // blocks

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The flat world's block at that height. */
    protected BlockState generated(int y) {
        if (y == getMinBuildHeight()) return Blocks.BEDROCK.defaultBlockState();
        if (y <= 60) return Blocks.STONE.defaultBlockState();
        if (y < SURFACE_Y) return Blocks.DIRT.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    private BlockState stateAt(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        if (column != null) {
            BlockState set = column.get(y);
            if (set != null) return set;
        }
        return generated(y);
    }

    /** The block there; reading it loads its chunk, as on a server. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        loadedChunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return stateAt(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE
                && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    /** Writes the state into the column store (dropping entries equal to the flat world). */
    private void store(BlockPos pos, BlockState state) {
        long key = columnKey(pos.getX(), pos.getZ());
        if (state == generated(pos.getY())) {
            TreeMap<Integer, BlockState> column = columns.get(key);
            if (column != null) {
                column.remove(pos.getY());
                if (column.isEmpty()) columns.remove(key);
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.getY(), state);
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        store(pos, state);

        if (!isClientSide) {
            old.onRemove(this, pos, state, moving);
        } else if (old.hasBlockEntity() && !state.is(old.getBlock())) {
            removeBlockEntity(pos);
        }
        // The state may have been changed again by onRemove; only go on if ours is still there.
        if (getBlockState(pos) != state) return true;

        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, moving);

        // Unlike the game, this sends no comparator update when the new state has an analog output
        // signal.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
        }
        // Only the six direct neighbours get updateShape here. The game also runs the indirect
        // (diagonal) shape updates of the old and new states.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                BlockState there = getBlockState(next);
                BlockState updated = there.updateShape(direction.getOpposite(), state, this, next, pos);
                if (updated == there) continue;
                // On the client a neighbour whose updated shape is air is set to air through
                // setBlock here. The game leaves it as it is on the client.
                if (updated.isAir() && !there.isAir() && !isClientSide) {
                    destroyBlock(next, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                } else {
                    setBlock(next, updated, neighbourFlags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block, dropping its loot when asked; leaves its fluid (if any) behind. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = state.getFluidState();
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, ItemStack.EMPTY);
        }
        // Unlike the game, breaking here sends no break particles or sound event and no
        // block-destroy game event.
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Each neighbour is told at once, in Direction.values() order (down, up, north, south,
        // west, east). Any block a neighbour changes in turn updates its own neighbours before the
        // next side is told. The game queues neighbour updates and visits west, east, down, up,
        // north, then south.
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            getBlockState(next).handleNeighborChanged(this, next, block, pos, false);
        }
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Client updates are not simulated; nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Unlike the game, a delay below 1 becomes 1 here, so delay 0 at game time 100 runs at
        // 101. A tick already pending for the same block and position is added again, where the
        // game keeps one per position and block.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    /** A block tick waiting for its game time. */
    protected record ScheduledTick(BlockPos pos, Block block, long time) {
    }

    // ----- heights and sky -----

    /** The first y above the highest block of the heightmap's kind in the column. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        int top = SURFACE_Y;
        if (column != null && !column.isEmpty()) top = Math.max(top, column.lastKey());
        top = Math.min(top, getMaxBuildHeight() - 1);
        for (int y = top; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(stateAt(x, y, z))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Whether sky light reaches the position: every block from it up lets sky light through. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        // The game reads sky light, so it gives false in a dimension without sky light, such as
        // the Nether or the End. This only checks the blocks from pos up to the column's top, so
        // open positions there give true.
        int x = pos.getX(), z = pos.getZ();
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        int top = SURFACE_Y;
        if (column != null && !column.isEmpty()) top = Math.max(top, column.lastKey());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = Math.max(pos.getY(), getMinBuildHeight()); y <= top && y < getMaxBuildHeight(); y++) {
            BlockState state = stateAt(x, y, z);
            if (!state.isAir() && !state.propagatesSkylightDown(this, at.set(x, y, z))) return false;
        }
        return true;
    }

    /** The set blocks of one column, by y (for saving and inspection). */
    protected NavigableMap<Integer, BlockState> setBlocksIn(int x, int z) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        return column == null ? Collections.emptyNavigableMap() : Collections.unmodifiableNavigableMap(column);
    }

    /** Every set block by packed position (for saving). */
    protected Map<Long, BlockState> allSetBlocks() {
        Map<Long, BlockState> out = new LinkedHashMap<>();
        columns.forEach((key, column) -> {
            int x = (int) (key >> 32);
            int z = (int) (long) key;
            column.forEach((y, state) -> out.put(BlockPos.asLong(x, y, z), state));
        });
        return out;
    }

    /** Puts a state in the store without any hook (for loading a saved level). */
    protected void restoreBlock(BlockPos pos, BlockState state) {
        store(pos, state);
    }

    // ----- block entities -----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        Map<Long, BlockEntity> inChunk = blockEntities.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return inChunk == null ? null : inChunk.get(pos.asLong());
    }

    /** Puts a block entity at its position (replacing one there) when the block there has one. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        BlockEntity old = getBlockEntity(pos);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        blockEntities.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), k -> new LinkedHashMap<>())
                .put(pos.asLong(), be);
    }

    public void removeBlockEntity(BlockPos pos) {
        long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        Map<Long, BlockEntity> inChunk = blockEntities.get(chunk);
        if (inChunk == null) return;
        BlockEntity be = inChunk.remove(pos.asLong());
        if (be != null) be.setRemoved();
        if (inChunk.isEmpty()) blockEntities.remove(chunk);
    }

    /** A block entity's data changed; the level is saved as a whole, so nothing more to do. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** The block entities in one chunk. */
    public Collection<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<Long, BlockEntity> inChunk = blockEntities.get(chunk.toLong());
        return inChunk == null ? List.of() : List.copyOf(inChunk.values());
    }

    /** Every block entity of the level. */
    public List<BlockEntity> allBlockEntities() {
        List<BlockEntity> out = new ArrayList<>();
        for (Map<Long, BlockEntity> inChunk : blockEntities.values()) out.addAll(inChunk.values());
        return out;
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state,
            BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    // ----- chunks -----

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** Whether the chunk is loaded: loaded by code, forced, or near a player of this level. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        return loadedChunks.contains(key) || isForcedChunk(key) || nearPlayer(chunkX, chunkZ);
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    /** Forced chunks stay loaded; none on a plain level. */
    protected boolean isForcedChunk(long chunk) {
        return false;
    }

    protected boolean nearPlayer(int chunkX, int chunkZ) {
        for (Player player : players()) {
            if (player.isRemoved() || player.level() != this) continue;
            ChunkPos at = player.chunkPosition();
            if (Math.max(Math.abs(at.x - chunkX), Math.abs(at.z - chunkZ)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** The chunk view; loads it when asked to, else null for a chunk not loaded. */
    public LevelChunk chunkAt(int chunkX, int chunkZ, boolean load) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (load) {
            loadedChunks.add(key);
        } else if (!hasChunk(chunkX, chunkZ)) {
            return null;
        }
        return chunkViews.computeIfAbsent(key, k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public int loadedChunkCount() {
        return loadedChunks.size();
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkAt(chunkX, chunkZ, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    /** Every chunk is complete here, so the status asked for does not matter. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return chunkAt(chunkX, chunkZ, load);
    }

    // ======================================================================================
    // entities

    /**
     * Adds a new entity: posts EntityJoinLevelEvent (cancelling keeps it out), puts it in this
     * level and lists it. An entity with the UUID of another one already here is refused.
     */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.isRemoved()) return false;
        UUID id = entity.getUUID();
        for (Entity other : liveEntities()) {
            if (other != entity && other.getUUID().equals(id)) return false;
        }
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this, loadedFromDisk);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** The entities this level lists (players included when they are listed) that are alive here. */
    protected List<Entity> liveEntities() {
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        Map<Entity, Boolean> seen = new IdentityHashMap<>();
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (seen.put(e, Boolean.TRUE) == null) out.add(e);
        }
        for (Player p : players()) {
            if (!p.isRemoved() && p.level() == this && seen.put(p, Boolean.TRUE) == null) out.add(p);
        }
        return out;
    }

    /** The players in this level; the listed entities that are players on a plain level. */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p && !p.isRemoved() && p.level() == this) out.add(p);
        }
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : liveEntities()) if (e.getId() == id) return e;
        return null;
    }

    /** Every live entity in this level. */
    public Iterable<Entity> getAllEntities() {
        return liveEntities();
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    /** Live entities (other than {@code except}) whose bounding box meets the box and that pass the test. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    /** Live entities the test accepts, whose bounding box meets the box and that pass the predicate. */
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box,
            Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** The nearest player within the distance (any distance when negative) that passes the test. */
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            if (p.isRemoved() || p.level() != this || (predicate != null && !predicate.test(p))) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (best == null || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        // This differs from the game: there, true leaves out creative and spectator players and
        // false leaves out spectators only. Here true applies no filter and false leaves out both
        // creative and spectator players. getNearestPlayer(Entity, double) passes false, so it
        // skips creative players, which the game does not.
        return getNearestPlayer(x, y, z, distance, creativePlayers ? null : e -> !((Player) e).isCreative()
                && !e.isSpectator());
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Whether no block's collision shape meets the box (entities do not collide here). */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState state = stateAt(x, y, z);
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, at.set(x, y, z)).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    // ======================================================================================
    // effects (sound and particles are not simulated; nothing is recorded)

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
