// Stand-in for net.minecraft.network.codec.ByteBufCodecs (Minecraft): the basic stream codecs (booleans, numbers, strings, NBT).
// Here their buffer type is FriendlyByteBuf, the base of the stand-in buffers (Netty's ByteBuf is not on the class path).
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT =
            StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE =
            StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    /** Any tag, limited to 2 MiB. */
    public static final StreamCodec<FriendlyByteBuf, Tag> TAG = StreamCodec.of(
            FriendlyByteBuf::writeNbt,
            buf -> {
                Tag tag = buf.readNbt(NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
                // An end tag fails with IllegalStateException here, while Minecraft throws Netty's
                // DecoderException.
                if (tag == null) throw new IllegalStateException("Expected a tag, got an end tag");
                return tag;
            });
    /** A compound tag, limited to 2 MiB; anything else fails to decode. */
    public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(tag -> {
        if (tag instanceof CompoundTag compound) return compound;
        // Minecraft throws DecoderException for a tag that is not a compound; this stub throws
        // IllegalStateException.
        throw new IllegalStateException("Not a compound tag: " + tag);
    }, tag -> tag);

    private ByteBufCodecs() {
    }

    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, text) -> buf.writeUtf(text, maxLength), buf -> buf.readUtf(maxLength));
    }
}
