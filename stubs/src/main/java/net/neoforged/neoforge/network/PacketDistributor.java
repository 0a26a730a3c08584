// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge): sends payloads: each goes through its StreamCodec (encoded, then decoded) and reaches the registered handler of the other side.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * There is no connection here. A payload sent to a player is encoded and decoded through its codec
 * (so a broken codec fails as it would on the wire), shown to {@link #SENT_HOOK}, and handed to its
 * client handler when that player is the attached client ({@link #client}). A payload sent to the
 * server needs the attached client; its server handler runs with the client's server player.
 */
public final class PacketDistributor {
    /** The client side the launcher attaches: which server player it is, and its local player. */
    public interface Client {
        /** The server's player object of the attached client. */
        ServerPlayer serverPlayer();

        /** The client's own player (given to client handlers); the server player when there is no separate one. */
        default Player localPlayer() {
            return serverPlayer();
        }
    }

    /** The attached client, or null on a dedicated server without one. */
    public static Client client;

    /** Sees every payload sent to a player, after its round trip through the codec (for the launcher's output). */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> SENT_HOOK;

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliverToPlayer(player, payload);
        for (CustomPacketPayload other : payloads) {
            deliverToPlayer(player, other);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Cannot send to all players: no server is running");
        }
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliverToServer(payload);
        for (CustomPacketPayload other : payloads) {
            deliverToServer(other);
        }
    }

    private static <T extends CustomPacketPayload> void deliverToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<T> registration = registration(payload);
        if (registration.clientHandler() == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to a client");
        }
        T received = roundTrip(registration.codec(), payload);
        if (SENT_HOOK != null) {
            SENT_HOOK.accept(player, received);
        }
        Client attached = client;
        if (attached != null && attached.serverPlayer() == player) {
            Player local = attached.localPlayer();
            // Unlike NeoForge, where the handler runs later on the receiving side, this client
            // handler runs synchronously inside the send call, so its effects are already visible
            // when sendToPlayer returns.
            registration.clientHandler().handle(received, context(local, IPayloadContext.PacketFlow.CLIENTBOUND));
        }
    }

    private static void deliverToServer(CustomPacketPayload payload) {
        Client attached = client;
        if (attached == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: no client is attached");
        }
        receiveOnServer(attached.serverPlayer(), payload);
    }

    /** The server receives a payload from that player's client (the host uses it for players without a client here). */
    public static <T extends CustomPacketPayload> void receiveOnServer(ServerPlayer from, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<T> registration = registration(payload);
        if (registration.serverHandler() == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the server");
        }
        T received = roundTrip(registration.codec(), payload);
        IPayloadHandler<T> handler = registration.serverHandler();
        // As with client payloads, the server handler runs at once on the sender's thread rather
        // than after delivery over a connection as in NeoForge, so a payload sent from inside a
        // handler is handled before that handler continues.
        handler.handle(received, context(from, IPayloadContext.PacketFlow.SERVERBOUND));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> PayloadRegistrar.Registration<T> registration(
            CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        }
        return (PayloadRegistrar.Registration<T>) registration;
    }

    /** Encodes the payload with the codec and decodes it back, as sending over a connection would. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = newBuffer();
        codec.encode(buffer, (T) payload);
        T decoded = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes()
                    + " unread bytes after decoding");
        }
        return decoded;
    }

    private static RegistryFriendlyByteBuf newBuffer() {
        return new RegistryFriendlyByteBuf();
    }

    private static IPayloadContext context(Player player, IPayloadContext.PacketFlow flow) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }
        };
    }
}
