// Stand-in for net.minecraft.nbt.NbtAccounterException (Minecraft): thrown when NBT being read passes the size or depth limit.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
