package com.evsalia.tensuranations.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.fml.ModList;

/**
 * Client-side cache of coarse map colors, a 4x4 grid per chunk, sampled from
 * loaded chunks and saved to disk per world and dimension.
 */
final class Terrain {

    private Terrain() {}

    static final int SUB = 4;
    private static final int PER_CHUNK = SUB * SUB;

    private static final Map<Long, int[]> cache = new HashMap<>();
    private static final Map<Long, Long> stamp = new HashMap<>();
    private static String loadedKey = null;
    private static boolean dirty;
    private static int cachedX = Integer.MIN_VALUE;

    private static String worldKey(final ClientLevel level) {
        final Minecraft client = Minecraft.getInstance();
        final String where;
        if (client.getSingleplayerServer() != null)
            where = "sp_" + client.getSingleplayerServer().getWorldData().getLevelName();
        else if (client.getCurrentServer() != null)
            where = "mp_" + client.getCurrentServer().ip;
        else
            where = "unknown";
        // Anything but letters, digits, '.', '_' and '-' becomes '_', e.g. "minecraft:the_nether"
        // becomes "minecraft_the_nether".
        return (where + "_" + level.dimension().location()).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static File file(final String key) {
        return new File(new File(Minecraft.getInstance().gameDirectory, "tensura_nations_map"), key + ".bin");
    }

    /** Drop everything when the world changes, load the new one's disk copy. */
    private static void ensureLoaded(final ClientLevel level) {
        final String key = worldKey(level);
        if (key.equals(loadedKey)) return;
        // Saving before anything is cleared writes the old world's data under the old loadedKey.
        save();
        cache.clear();
        stamp.clear();
        missed.clear();
        cachedX = Integer.MIN_VALUE;
        MapTiles.clear();
        loadedKey = key;

        final File source = file(key);
        if (!source.isFile()) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
            // Layout: cells per chunk, entry count, then per entry the chunk key as a long and 16
            // colors. A different header leaves the cache empty rather than misreading the
            // records.
            if (in.readInt() != PER_CHUNK) return;
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final long chunkKey = in.readLong();
                final int[] colors = new int[PER_CHUNK];
                for (int c = 0; c < PER_CHUNK; c++)
                    colors[c] = in.readInt();
                cache.put(chunkKey, colors);
                stamp.put(chunkKey, 0L);
            }
        } catch (Exception e) {
            // A truncated or unreadable file drops everything read so far, so no half-loaded world
            // remains.
            cache.clear();
            stamp.clear();
        }
    }

    private static final Map<Long, Long> missed = new HashMap<>();
    private static final boolean FTB = ModList.get().isLoaded("ftbchunks");

    /**
     * Colors for a chunk taken from FTB Chunks, if it is installed. A chunk it
     * has no data for is not asked about again for four seconds.
     */
    private static int[] fromFtb(final long key, final int chunkX, final int chunkZ, final long now) {
        if (!FTB) return null;
        final Long then = missed.get(key);
        if (then != null && now - then < 4000) return null;
        final int[] colors = FtbMapSource.chunk(chunkX, chunkZ);
        if (colors == null) {
            missed.put(key, now);
            return null;
        }
        // Any negative entry makes the whole chunk unusable.
        for (final int c : colors)
            if (c < 0) return null;
        return colors;
    }

    static void tick(final Minecraft client) {
        final ClientLevel level = client.level;
        if (level == null || client.player == null) return;
        ensureLoaded(level);

        final long now = Util.getMillis();
        // A radius of 32 means 65 x 65 = 4225 chunk positions scanned per pass at most.
        final int radius = Math.min(32, client.options.getEffectiveRenderDistance());
        final int centerX = client.player.chunkPosition().x;
        final int centerZ = client.player.chunkPosition().z;
        // At most 24 chunks are sampled per tick.
        int budget = 24;
        // The first pass samples loaded chunks not cached yet; the second
        // refreshes cached ones last sampled 30 seconds ago or more.
        for (int pass = 0; pass < 2 && budget > 0; pass++)
            for (int dz = -radius; dz <= radius && budget > 0; dz++)
                for (int dx = -radius; dx <= radius && budget > 0; dx++) {
                    final int cx = centerX + dx;
                    final int cz = centerZ + dz;
                    final long key = ChunkPos.asLong(cx, cz);
                    final boolean known = cache.containsKey(key);
                    // Entries read from disk or borrowed from FTB Chunks carry stamp 0, so they
                    // count as last sampled at time 0 and fall due for the second pass once their
                    // chunk is loaded.
                    if (pass == 0 ? known
                            : !known || now - stamp.getOrDefault(key, 0L) < 30_000) continue;
                    if (level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) == null) continue;
                    final int[] sampled = sampleChunk(level, cx, cz);
                    // Only chunks that were sampled cost budget, even when sampling returned null;
                    // skipped and unloaded positions cost nothing.
                    budget--;
                    if (sampled == null) continue;
                    cache.put(key, sampled);
                    stamp.put(key, now);
                    dirty = true;
                    MapTiles.markDirty(cx, cz);
                }
        // Don't write on every pass of the tick: once a minute, cheaply.
        if (dirty && now - lastSave > 60_000) {
            lastSave = now;
            save();
        }
    }

    static void save() {
        if (loadedKey == null || !dirty) return;
        final File target = file(loadedKey);
        try {
            //noinspection ResultOfMethodCallIgnored
            target.getParentFile().mkdirs();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
                out.writeInt(PER_CHUNK);
                out.writeInt(cache.size());
                for (final Map.Entry<Long, int[]> entry : cache.entrySet()) {
                    out.writeLong(entry.getKey());
                    for (final int c : entry.getValue())
                        out.writeInt(c);
                }
            }
            // Cleared only after a full write; a failed write leaves dirty set so a later save
            // tries again.
            dirty = false;
        } catch (Exception ignored) {}
    }

    private static long lastSave;

    /** Switches the cache to the current world if it has changed. */
    static void touch() {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level != null) ensureLoaded(level);
    }

    /** The chunk's sampled colors, or null if they are not known. */
    static int[] chunk(final int chunkX, final int chunkZ, final long now) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        ensureLoaded(level);

        final long key = ChunkPos.asLong(chunkX, chunkZ);
        final int[] have = cache.get(key);
        if (have != null) return have;
        // Not sampled yet: fall back to FTB Chunks' map.
        final int[] borrowed = fromFtb(key, chunkX, chunkZ, now);
        if (borrowed != null) {
            cache.put(key, borrowed);
            stamp.put(key, 0L); // resampled as soon as the chunk is loaded
            dirty = true;
        }
        return borrowed;
    }

    private static int[] sampleChunk(final ClientLevel level, final int chunkX, final int chunkZ) {
        final int[] colors = new int[PER_CHUNK];
        final int[] heights = new int[PER_CHUNK];
        final int[] neighbour = new int[SUB];
        final int surface = SUB;
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        // One column at the centre of each 4x4 cell.
        final LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (chunk == null) return null;
        for (int z = 0; z < SUB; z++)
            for (int x = 0; x < SUB; x++) {
                // Cell centres sit at block offsets 2, 6, 10 and 14 in the chunk; for chunkX = -1
                // and x = 0 that is world x -14.
                final int[] sample = column(level, chunk, chunkX * 16 + x * surface + surface / 2,
                        chunkZ * 16 + z * surface + surface / 2, at);
                colors[z * SUB + x] = sample[0];
                heights[z * SUB + x] = sample[1];
            }

        // Heights of the last row of the chunk to the north, so the top row
        // can be shaded too.
        final LevelChunk north = level.getChunkSource().getChunk(chunkX, chunkZ - 1, ChunkStatus.FULL, false);
        Arrays.fill(neighbour, Integer.MIN_VALUE);
        if (north != null)
            for (int x = 0; x < SUB; x++)
                neighbour[x] = column(level, north, chunkX * 16 + x * surface + surface / 2,
                        (chunkZ - 1) * 16 + (SUB - 1) * surface + surface / 2, at)[1];

        // Relief shading: brighter where higher than the cell to the north,
        // darker where lower. Water and unknown heights are left as they are.
        for (int z = SUB - 1; z >= 0; z--)
            for (int x = 0; x < SUB; x++) {
                final int here = heights[z * SUB + x];
                final int up = z > 0 ? heights[(z - 1) * SUB + x] : neighbour[x];
                // Integer.MIN_VALUE marks a north neighbour that was not loaded and MIN_VALUE + 1
                // marks water, so this one test skips both and such cells keep their unshaded
                // color.
                if (here <= Integer.MIN_VALUE + 1 || up <= Integer.MIN_VALUE + 1) continue;
                // A cell higher than its north neighbour keeps full color, an equal one is scaled
                // to 0.86, a lower one to 0.71.
                final float light = here > up ? 1f : here == up ? 0.86f : 0.71f;
                colors[z * SUB + x] = shade(colors[z * SUB + x], light);
            }
        return colors;
    }

    /**
     * A column as the map reads it: the surface color and its height. Water
     * is shaded by depth and gets Integer.MIN_VALUE + 1 as its height, so it
     * takes no relief shading.
     */
    private static int[] column(final ClientLevel level, final LevelChunk chunk,
                                final int x, final int z, final BlockPos.MutableBlockPos at) {
        // x & 15 gives the chunk-local column for negative world coordinates too, e.g. -14 becomes
        // 2.
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        final int floor = level.getMinBuildHeight();
        // Dig down past blocks without a map color, at most 24 of them.
        MapColor map = MapColor.NONE;
        BlockState block = null;
        for (int dig = 0; dig < 24 && y >= floor; dig++, y--) {
            at.set(x, y, z);
            block = chunk.getBlockState(at);
            map = block.getMapColor(level, at);
            if (map != MapColor.NONE) break;
        }
        // If 24 blocks or the build floor pass without a map color, the cell is 0, and y ends one
        // below the last block checked.
        final int col = map == MapColor.NONE ? 0 : map.col;
        if (block != null && block.getFluidState().is(FluidTags.WATER)) {
            // Deeper water is drawn darker.
            int deep = 0;
            for (int down = 1; down < 12; down++) {
                at.set(x, y - down, z);
                if (!chunk.getBlockState(at).getFluidState().is(FluidTags.WATER)) break;
                deep++;
            }
            // deep counts water blocks under the surface one, up to 11: 0 or 1 keeps full color, 2
            // to 4 takes 0.86, 5 or more 0.71.
            return new int[] {shade(col, deep < 2 ? 1f : deep < 5 ? 0.86f : 0.71f), Integer.MIN_VALUE + 1};
        }
        return new int[] {col, y};
    }

    /**
     * Scales each RGB channel and drops the top byte; e.g. 0x80A0C0 at 0.5 gives 0x405060.
     */
    static int shade(final int rgb, final float factor) {
        return ((int) (((rgb >> 16) & 0xFF) * factor) << 16)
                | ((int) (((rgb >> 8) & 0xFF) * factor) << 8)
                | (int) ((rgb & 0xFF) * factor);
    }
}
