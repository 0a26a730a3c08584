// Stand-in for net.minecraft.nbt.LongTag (Minecraft): an immutable long value tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Always builds a new tag here, while Minecraft's valueOf hands back shared cached instances
     * for values from -128 to 1024, so == between equal small tags can differ.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    static LongTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(16);
        return valueOf(input.readLong());
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return data;
    }

    @Override
    public int getAsInt() {
        return (int) data;
    }

    @Override
    public short getAsShort() {
        return (short) data;
    }

    @Override
    public byte getAsByte() {
        return (byte) data;
    }

    @Override
    public double getAsDouble() {
        return data;
    }

    @Override
    public float getAsFloat() {
        return (float) data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
