// Stand-in for dev.ftb.mods.ftbchunks.client.map.MapDimension (FTB Chunks): the client map of one dimension, its regions by region coordinates.
package dev.ftb.mods.ftbchunks.client.map;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import dev.ftb.mods.ftblibrary.math.XZ;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The map of the dimension the client is in. Nothing renders map images here, so there is no
 * current map unless one is set with {@link #setCurrent}.
 */
public final class MapDimension {
    private static MapDimension current;

    private final ResourceKey<Level> dimension;
    private final Map<XZ, MapRegion> regions = new LinkedHashMap<>();

    public MapDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public static Optional<MapDimension> getCurrent() {
        return Optional.ofNullable(current);
    }

    public static void setCurrent(MapDimension map) {
        current = map;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    /** Regions of 32×32 chunks, keyed by region x/z. */
    public Map<XZ, MapRegion> getRegions() {
        return Collections.unmodifiableMap(regions);
    }

    /** The region at {@code pos}, made if missing. */
    public MapRegion getRegion(XZ pos) {
        return regions.computeIfAbsent(pos, p -> new MapRegion(this, p));
    }
}
