// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus (Minecraft): the generation steps of a chunk; every chunk here is FULL at once.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Each status holds only its name and its index in creation order, while Minecraft's also carries
 * a parent status, a chunk type and heightmap types.
 */
public final class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();

    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = ALL.size();
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isAfter(ChunkStatus other) {
        return index > other.index;
    }

    public static List<ChunkStatus> getStatusList() {
        return List.copyOf(ALL);
    }

    @Override
    public String toString() {
        return name;
    }
}
