// Stand-in for dev.ftb.mods.ftbchunks.client.map.MapRegion (FTB Chunks): a 32×32-chunk piece of the client map and its rendered image.
package dev.ftb.mods.ftbchunks.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.ftb.mods.ftblibrary.math.XZ;

/** A map region; its image (512×512 pixels, one per block) is null until one is set. */
public final class MapRegion {
    private final MapDimension dimension;
    private final XZ pos;
    private NativeImage renderedMapImage;

    public MapRegion(MapDimension dimension, XZ pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    public MapDimension getDimension() {
        return dimension;
    }

    public XZ getPos() {
        return pos;
    }

    public NativeImage getRenderedMapImage() {
        return renderedMapImage;
    }

    public void setRenderedMapImage(NativeImage image) {
        this.renderedMapImage = image;
    }
}
