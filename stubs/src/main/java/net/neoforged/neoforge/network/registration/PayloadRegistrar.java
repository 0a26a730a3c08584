// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar (NeoForge): records each payload type with its codec and its client/server handlers, by type id.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload type. Handlers are null for the direction the type does not travel. */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler,
            String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** A registrar for the same mod whose payloads carry another network version. */
    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    /** Payloads are optional or not only for remote connections, which do not exist here. */
    public PayloadRegistrar optional() {
        // Returns this unchanged, so nothing is marked optional, unlike NeoForge, which returns a
        // registrar whose payloads are optional.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, null, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, null, handler, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, handler, version));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (REGISTERED.containsKey(id)) {
            throw new IllegalArgumentException("Payload type " + id + " is already registered");
        }
        REGISTERED.put(id, registration);
        return this;
    }

    /** The registration for a payload type id, or null. */
    public static Registration<?> get(ResourceLocation id) {
        return REGISTERED.get(id);
    }

    /** Every registered payload type, in registration order. */
    public static Map<ResourceLocation, Registration<?>> all() {
        return Collections.unmodifiableMap(REGISTERED);
    }
}
