// Stand-in for net.minecraft.network.codec.StreamEncoder (Minecraft): writes a value into a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
