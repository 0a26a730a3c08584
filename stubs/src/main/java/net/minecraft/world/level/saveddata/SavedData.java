// Stand-in for net.minecraft.world.level.saveddata.SavedData (Minecraft): data kept with a level and written to <world>/data/<name>.dat when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {
    private boolean dirty;

    /** Writes the data into the tag and returns it. */
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes {"data": ..., "DataVersion": ...} as gzip NBT to the file when dirty, then clears
     * the dirty flag.
     */
    public void save(File file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        try {
            File parent = file.getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            NbtIo.writeCompressed(root, file.toPath());
        } catch (IOException e) {
            // A failed write throws here and leaves the data dirty. The game's SavedData logs the
            // error instead, and it clears the dirty flag even when the write failed.
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        setDirty(false);
    }

    /**
     * How to make the data: new when no file exists, or loaded from the file's "data" tag.
     *
     * @param type the data fixer type in the game; unused here and may be null
     */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
            this(constructor, deserializer, null);
        }
    }
}
