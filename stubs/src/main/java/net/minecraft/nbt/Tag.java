// Stand-in for net.minecraft.nbt.Tag (Minecraft): the common type of all NBT tags, with the type ids.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any of the numeric types in {@code contains(key, type)}. */
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    /** The type id of this tag. */
    byte getId();

    /** Writes the payload (without type id or name). */
    void write(DataOutput output) throws IOException;

    /** A deep copy (immutable tags return themselves). */
    Tag copy();

    /** The value as text: the raw string for a string tag, the SNBT form otherwise. */
    default String getAsString() {
        return toString();
    }
}
