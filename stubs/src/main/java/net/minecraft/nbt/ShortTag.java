// Stand-in for net.minecraft.nbt.ShortTag (Minecraft): an immutable short value tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always builds a new tag here, while Minecraft's valueOf hands back shared cached instances
     * for values from -128 to 1024, so == between equal small tags can differ.
     */
    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    static ShortTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(10);
        return valueOf(input.readShort());
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) data;
    }

    @Override
    public int getAsInt() {
        return (int) data;
    }

    @Override
    public short getAsShort() {
        return data;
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
        return data + "s";
    }
}
