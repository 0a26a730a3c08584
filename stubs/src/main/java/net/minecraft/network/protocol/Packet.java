// Stand-in for net.minecraft.network.protocol.Packet (Minecraft): a game packet, handled by the listener of the receiving side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
