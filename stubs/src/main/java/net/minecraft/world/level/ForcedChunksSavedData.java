// Stand-in for net.minecraft.world.level.ForcedChunksSavedData (Minecraft): the forced chunks of a level, saved as "chunks".
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public class ForcedChunksSavedData extends SavedData {
    public static final String FILE_ID = "chunks";

    private final LongSet chunks;

    public ForcedChunksSavedData() {
        this(new LongOpenHashSet());
    }

    private ForcedChunksSavedData(LongSet chunks) {
        this.chunks = chunks;
    }

    public static SavedData.Factory<ForcedChunksSavedData> factory() {
        return new SavedData.Factory<>(ForcedChunksSavedData::new, ForcedChunksSavedData::load,
                DataFixTypes.SAVED_DATA_FORCED_CHUNKS);
    }

    public static ForcedChunksSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new ForcedChunksSavedData(new LongOpenHashSet(tag.getLongArray("Forced")));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Forced", chunks.toLongArray());
        return tag;
    }

    /** The packed positions of the forced chunks (live set). */
    public LongSet getChunks() {
        return chunks;
    }
}
