// Stand-in for dev.ftb.mods.ftbchunks.client.map.MapDimension (FTB Chunks): the client map of one dimension, its regions by region coordinates, drawn from the chunks loaded around the player.
package dev.ftb.mods.ftbchunks.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import dev.ftb.mods.ftblibrary.math.XZ;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.ModList;

/**
 * The map of the dimension the client is in: with FTB Chunks loaded and a player on the client,
 * the map of the client level (a new one with each new client level). Asking for it first draws
 * each chunk loaded around the player that the map has not drawn yet, one pixel per column: the
 * map colour of its top block. A chunk is drawn once; later block changes are not followed.
 */
public final class MapDimension {
    private static MapDimension current;
    private static ClientLevel currentLevel;

    private final ResourceKey<Level> dimension;
    private final Map<XZ, MapRegion> regions = new LinkedHashMap<>();
    private final Set<Long> drawn = new HashSet<>();

    public MapDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public static Optional<MapDimension> getCurrent() {
        Minecraft client = Minecraft.getInstance();
        if (ModList.get().isLoaded("ftbchunks") && client.level != null && client.player != null) {
            if (current == null || currentLevel != client.level) {
                current = new MapDimension(client.level.dimension());
                currentLevel = client.level;
            }
            ChunkPos center = client.player.chunkPosition();
            int radius = client.options.getEffectiveRenderDistance();
            for (int x = center.x - radius; x <= center.x + radius; x++)
                for (int z = center.z - radius; z <= center.z + radius; z++)
                    if (client.level.hasChunk(x, z) && current.drawn.add(ChunkPos.asLong(x, z))) current.draw(client.level, x, z);
        }
        return Optional.ofNullable(current);
    }

    /** Draws the chunk into its region's image (512×512, made on first use): ABGR pixels, opaque. */
    private void draw(Level level, int chunkX, int chunkZ) {
        MapRegion region = getRegion(XZ.of(chunkX >> 5, chunkZ >> 5));
        if (region.getRenderedMapImage() == null) region.setRenderedMapImage(new NativeImage(512, 512));
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                int wx = chunkX * 16 + x, wz = chunkZ * 16 + z;
                at.set(wx, level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1, wz);
                // This is the block's flat map colour, with none of the height shading or biome
                // colours that FTB Chunks' map applies.
                int rgb = level.getBlockState(at).getMapColor(level, at).col;
                region.getRenderedMapImage().setPixelRGBA((chunkX & 31) * 16 + x, (chunkZ & 31) * 16 + z,
                        0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF);
            }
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
