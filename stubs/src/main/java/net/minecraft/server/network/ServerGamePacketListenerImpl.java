// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft): a player's connection; packets sent to the client are recorded, not transmitted.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    /** Every packet sent to this player's client, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        // Only records the packet in sent; Minecraft's listener writes it to the client's network
        // connection.
        sent.add(packet);
    }

    /** Drops the player from the server with the reason. */
    public void disconnect(Component reason) {
        if (disconnectReason != null) {
            return;
        }
        // Only removes the player from the list; no disconnect packet is sent and no connection is
        // closed.
        disconnectReason = reason;
        server.getPlayerList().remove(player);
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }

    public boolean isDisconnected() {
        return disconnectReason != null;
    }
}
