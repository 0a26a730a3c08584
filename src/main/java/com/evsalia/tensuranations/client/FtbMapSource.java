package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.ftb.mods.ftbchunks.client.map.MapDimension;
import dev.ftb.mods.ftbchunks.client.map.MapRegion;
import dev.ftb.mods.ftblibrary.math.XZ;

/**
 * Reads one chunk's colors out of FTB Chunks' rendered map images, for the nation map.
 * Returns null if FTB Chunks is absent, its map has nothing for the chunk, or anything fails.
 */
final class FtbMapSource {
    private FtbMapSource() {}

    /** 4x4 node colors as 0x00RRGGBB, row-major, -1 for empty nodes. Null if we cannot draw the chunk. */
    static int[] chunk(int chunkX, int chunkZ) {
        // Throwable is caught, so a missing FTB Chunks (missing classes) also just yields null.
        try {
            var current = MapDimension.getCurrent();
            if (current.isEmpty()) return null;
            // Each region covers 32x32 chunks. The arithmetic shift and "& 31" also work for
            // negatives: chunk -1 is region -1, column 31.
            MapRegion region = current.get().getRegions().get(XZ.of(chunkX >> 5, chunkZ >> 5));
            if (region == null) return null;
            NativeImage image = region.getRenderedMapImage();
            if (image == null) return null;
            // 32 chunk-wide region image; take the center pixel of each 4x4 block of this chunk.
            int blocksPerNode = 16 / 4;
            int[] nodes = new int[16];
            boolean seen = false;
            for (int ny = 0; ny < 4; ny++) {
                for (int nx = 0; nx < 4; nx++) {
                    int rgba = image.getPixelRGBA(
                            (chunkX & 31) * 16 + nx * blocksPerNode + blocksPerNode / 2,
                            (chunkZ & 31) * 16 + ny * blocksPerNode + blocksPerNode / 2);
                    if (rgba >>> 24 == 0) {
                        nodes[ny * 4 + nx] = -1;
                        continue;
                    }
                    seen = true;
                    // NativeImage pixels are ABGR in memory.
                    int rr = rgba & 0xFF, gg = rgba >> 8 & 0xFF, bb = rgba >> 16 & 0xFF;
                    nodes[ny * 4 + nx] = rr << 16 | gg << 8 | bb;
                }
            }
            // A chunk whose nodes are all transparent gives null, not an array of -1.
            return seen ? nodes : null;
        } catch (Throwable t) {
            // No FTB Chunks, or its API moved. One bad chunk must not take the screen with it.
            return null;
        }
    }
}
