// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft): the fixed properties of a dimension (height, sky, ceiling, infiniburn tag).
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * No checks run here; Minecraft's DimensionType rejects a height under 16, a height or minY that
 * is not a multiple of 16, and a logicalHeight above height.
 */
public record DimensionType(double coordinateScale, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
        boolean natural, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height, int logicalHeight,
        TagKey<Block> infiniburn, float ambientLight) {

    /** The overworld's properties. */
    public static final DimensionType OVERWORLD_TYPE = new DimensionType(1.0, true, false, false, true, true, false,
            -64, 384, 384, tag("infiniburn_overworld"), 0.0f);
    /** The nether's properties. */
    public static final DimensionType NETHER_TYPE = new DimensionType(8.0, false, true, true, false, false, true,
            0, 256, 128, tag("infiniburn_nether"), 0.1f);
    /** The end's properties. */
    public static final DimensionType END_TYPE = new DimensionType(1.0, false, false, false, false, false, false,
            0, 256, 256, tag("infiniburn_end"), 0.0f);

    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path));
    }
}
