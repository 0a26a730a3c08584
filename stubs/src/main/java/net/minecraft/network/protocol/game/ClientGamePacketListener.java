// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft): the client's handler of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);
}
