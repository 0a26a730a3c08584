// Stand-in for net.minecraft.nbt.NbtIo (Minecraft): reads and writes NBT in the binary format, plain or gzip-compressed, to streams and files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        // The decompressing stream is left open here, while Minecraft's readCompressed closes it
        // with try-with-resources, which also closes the given stream.
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }

    /** Writes the compound uncompressed to the file. */
    public static void write(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            write(tag, data);
        }
    }

    /** Reads an uncompressed compound from the file, or null when there is no file. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return read(data, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    /** Reads a root tag (type, empty name, payload) that must be a compound. */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    /** Writes any tag as type, empty name and payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** Writes any tag as type and payload, without a name (the network form). */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    /** Reads a tag written by {@link #writeAnyTag}. */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(type, input, accounter);
    }

    private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        return readPayload(type, input, accounter);
    }

    /** Reads the payload of a tag of the given type. */
    static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        // An IOException from a payload read, an unknown type id included, propagates as is in
        // this stub; Minecraft catches it when loading a tag's payload and throws
        // ReportedNbtException carrying a crash report instead.
        return switch (type) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> ByteTag.read(input, accounter);
            case Tag.TAG_SHORT -> ShortTag.read(input, accounter);
            case Tag.TAG_INT -> IntTag.read(input, accounter);
            case Tag.TAG_LONG -> LongTag.read(input, accounter);
            case Tag.TAG_FLOAT -> FloatTag.read(input, accounter);
            case Tag.TAG_DOUBLE -> DoubleTag.read(input, accounter);
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.read(input, accounter);
            case Tag.TAG_STRING -> StringTag.read(input, accounter);
            case Tag.TAG_LIST -> ListTag.read(input, accounter);
            case Tag.TAG_COMPOUND -> CompoundTag.read(input, accounter);
            case Tag.TAG_INT_ARRAY -> IntArrayTag.read(input, accounter);
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.read(input, accounter);
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
