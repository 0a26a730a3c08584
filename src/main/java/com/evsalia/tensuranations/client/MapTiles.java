/*
 * Draws the claim map as cached 64x64-pixel textures, each covering a 16x16 block of chunks. build
 * turns a list of nation tags into an Own lookup and a hash of the claim data. draw compares that
 * hash and the player's nation with the last ones seen, marks every tile dirty when either
 * changes, bakes at most six dirty or new tiles per frame and blits the baked ones. Baking mixes
 * each chunk's terrain colors from Terrain with its nation's color, and draws a solid line
 * wherever the neighbouring chunk belongs to another nation.
 */
package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

/**
 * Map terrain cached as dynamic textures, one per tile of 16x16 chunks at
 * 4x4 pixels per chunk. Nation claim colors are blended over the terrain and
 * drawn solid along claim borders.
 */
final class MapTiles {
    private MapTiles() {}

    /**
     * T is chunks per tile side and S is pixels per chunk side, so PX = 64 is the texture edge of
     * one tile.
     */
    static final int T = 16;
    static final int S = 4;
    static final int PX = T * S;

    /** Chunk claim lookup with nation colors and a hash of the claim data. */
    static final class Own {
        /**
         * Maps a packed chunk position to the index of the nation that owns it, or to index +
         * 10000 for that nation's core chunk; absent chunks return -1.
         */
        final Long2IntOpenHashMap map = new Long2IntOpenHashMap();
        int[] colors = new int[0];
        /**
         * Index of the nation tagged "mine", or -1 if none is tagged.
         */
        int mine = -1;
        long hash;

        Own() { map.defaultReturnValue(-1); }

        int at(int cx, int cz) { return map.get(ChunkPos.asLong(cx, cz)); }
    }

    /**
     * Nations are read in list order, so a chunk listed by two nations ends up with the later one.
     * The core is put after the chunk list, so it replaces that chunk's plain entry with the
     * +10000 form. The hash folds in the count, each color and mine flag, each chunk and the core;
     * draw compares it to decide when to re-bake.
     */
    static Own build(ListTag nations) {
        Own own = new Own();
        own.colors = new int[nations.size()];
        long h = nations.size();
        for (int i = 0; i < nations.size(); i++) {
            CompoundTag n = nations.getCompound(i);
            own.colors[i] = n.getInt("color") & 0xffffff;
            if (n.getBoolean("mine")) own.mine = i;
            h = h * 31 + own.colors[i] + (n.getBoolean("mine") ? 7 : 0);
            for (long c : n.getLongArray("chunks")) {
                own.map.put(c, i);
                h = h * 31 + c;
            }
            if (n.contains("core")) {
                long c = n.getLong("core");
                own.map.put(c, i + 10000);
                h = h * 17 + c;
            }
        }
        own.hash = h;
        return own;
    }

    private static final int BAKES_PER_FRAME = 6;

    private static final class Tile {
        DynamicTexture tex;
        ResourceLocation id;
        boolean dirty = true;
        boolean baked;
        boolean hasMissing;
        long bakedAt;
    }

    /**
     * Keyed by tile coordinates packed with ChunkPos.asLong. The -2 sentinel for ownMine cannot
     * match a real mine value (-1 or an index), so the first draw always marks tiles dirty.
     */
    private static final Map<Long, Tile> TILES = new HashMap<>();
    private static int counter;
    private static long ownHash = Long.MIN_VALUE;
    private static int ownMine = -2;

    static void clear() {
        for (Tile t : TILES.values()) release(t);
        TILES.clear();
        // Resetting the hash makes the next draw re-check the claim data against fresh tiles.
        ownHash = Long.MIN_VALUE;
    }

    private static void release(Tile t) {
        if (t.tex != null) {
            Minecraft.getInstance().getTextureManager().release(t.id);
            t.tex = null;
        }
    }

    /**
     * Takes chunk coordinates and finds their tile with floorDiv, so chunk -1 maps to tile -1
     * rather than 0; tiles not yet created are ignored.
     */
    static void markDirty(int bx, int bz) {
        Tile t = TILES.get(ChunkPos.asLong(Math.floorDiv(bx, T),
                Math.floorDiv(bz, T)));
        if (t != null) t.dirty = true;
    }

    /** Draws the tiles covering the visible area, baking at most a few per frame. */
    static void draw(GuiGraphics g, int vx, int vy, int ppb, int size,
                     int startX, int startZ, Own own, long now) {
        Terrain.touch();
        if (own.hash != ownHash || own.mine != ownMine) {
            ownHash = own.hash;
            ownMine = own.mine;
            for (Tile t : TILES.values()) t.dirty = true;
        }
        // startX/startZ and size are in chunks; e.g. startX = -5, size = 30 gives tiles -1 to 1
        // (chunks -5..24).
        int tx0 = Math.floorDiv(startX, T);
        int tx1 = Math.floorDiv(startX + size - 1, T);
        int tz0 = Math.floorDiv(startZ, T);
        int tz1 = Math.floorDiv(startZ + size - 1, T);
        int bakes = BAKES_PER_FRAME;
        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                long key = ChunkPos.asLong(tx, tz);
                Tile t = TILES.get(key);
                if (t == null) {
                    t = new Tile();
                    TILES.put(key, t);
                }
                // A tile baked while some terrain was missing is rebaked once it is more than 5000
                // ms old, so late-loading terrain appears.
                if (t.baked && t.hasMissing && now - t.bakedAt > 5000) t.dirty = true;
                // Tiles beyond the per-frame budget stay unbaked and are not drawn until a later
                // frame.
                if ((t.dirty || !t.baked) && bakes > 0) {
                    bake(t, tx, tz, own, now);
                    bakes--;
                }
                if (t.baked) {
                    // ppb is screen pixels per chunk, so a tile spans T * ppb pixels, offset by
                    // its first chunk's distance from startX/startZ.
                    int dx = vx + (tx * T - startX) * ppb;
                    int dy = vy + (tz * T - startZ) * ppb;
                    int drawSize = T * ppb;
                    g.blit(t.id, dx, dy, drawSize, drawSize,
                            0, 0, PX, PX, PX, PX);
                }
            }
        }
        if (TILES.size() > 600) trim(tx0, tx1, tz0, tz1);
    }

    private static void trim(int tx0, int tx1, int tz0, int tz1) {
        Iterator<Map.Entry<Long, Tile>> it = TILES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Tile> e = it.next();
            int tx = ChunkPos.getX(e.getKey());
            int tz = ChunkPos.getZ(e.getKey());
            // Tiles more than three tiles outside the current view are released; closer ones stay
            // cached for small pans.
            if (tx < tx0 - 3 || tx > tx1 + 3 || tz < tz0 - 3 || tz > tz1 + 3) {
                release(e.getValue());
                it.remove();
            }
        }
    }

    /**
     * Linear blend per channel; t = 0 keeps a, t = 1 gives b. Example: red 0 mixed toward 255 at
     * 0.34 gives (int) 86.7 = 86.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int gr = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    private static void bake(Tile t, int tx, int tz, Own own, long now) {
        if (t.tex == null) {
            t.tex = new DynamicTexture(PX, PX, false);
            t.id = ResourceLocation.fromNamespaceAndPath(
                    "tensura_nations", "maptile/" + (counter++));
            Minecraft.getInstance().getTextureManager().register(t.id, t.tex);
        }
        NativeImage img = t.tex.getPixels();
        boolean missing = false;
        for (int bz = 0; bz < T; bz++) {
            for (int bx = 0; bx < T; bx++) {
                int wx = tx * T + bx, wz = tz * T + bz;
                // Returns S*S colors for the chunk, row by row, or null when its terrain is not
                // available.
                int[] cols = Terrain.chunk(wx, wz, now);
                if (cols == null) missing = true;
                int raw = own.at(wx, wz);
                // The core offset is stripped, so a core chunk is colored like any other claimed
                // chunk.
                int nation = raw >= 10000 ? raw - 10000 : raw;
                int ncol = nation >= 0 && nation < own.colors.length ? own.colors[nation] : -1;
                // The player's own nation is tinted more strongly (44%) than others (34%).
                float amt = nation == own.mine ? 0.44f : 0.34f;
                // A side is a border when the neighbouring chunk has a different nation or none;
                // neighbours are looked up in Own, so borders are correct across tile edges.
                boolean nN = ncol >= 0 && !same(own, wx, wz - 1, nation);
                boolean nS = ncol >= 0 && !same(own, wx, wz + 1, nation);
                boolean nW = ncol >= 0 && !same(own, wx - 1, wz, nation);
                boolean nE = ncol >= 0 && !same(own, wx + 1, wz, nation);
                for (int sz = 0; sz < S; sz++) {
                    for (int sx = 0; sx < S; sx++) {
                        // A missing chunk gives -1, which the next check turns into the dark fill,
                        // as it does any negative color.
                        int col = cols == null ? 0xFFFFFFFF : cols[sz * S + sx];
                        if (col < 0) col = 0x0a1222;
                        if (ncol >= 0) {
                            boolean edge = sz == 0 && nN || sz == S - 1 && nS
                                    || sx == 0 && nW || sx == S - 1 && nE;
                            col = edge ? ncol : mix(col, ncol, amt);
                        }
                        // NativeImage takes the pixel with red in the low byte, so red and blue
                        // are swapped and alpha is forced opaque.
                        int abgr = 0xFF000000
                                | ((col & 255) << 16) | (col & 0x00ff00) | ((col >> 16) & 255);
                        img.setPixelRGBA(bx * S + sx,
                                bz * S + sz, abgr);
                    }
                }
            }
        }
        // Pixels are written to the CPU-side image first; upload copies them to the GPU texture.
        t.tex.upload();
        t.baked = true;
        t.dirty = false;
        t.hasMissing = missing;
        t.bakedAt = now;
    }

    /**
     * Compares nation indexes with the core offset removed; an unclaimed chunk (-1) never matches
     * a real nation.
     */
    private static boolean same(Own own, int wx, int wz, int nation) {
        int raw = own.at(wx, wz);
        return (raw >= 10000 ? raw - 10000 : raw) == nation;
    }
}
