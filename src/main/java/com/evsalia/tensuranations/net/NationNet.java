/*
 * Defines three payloads and registers their handlers on one versioned channel. Sync travels from
 * server to client, where its tag goes to whatever consumer is installed in clientSync. MenuState
 * and Action travel from client to server and are handed to MenuService. Each handler defers its
 * work with enqueueWork, so the consumer and MenuService run on the main thread rather than the
 * network thread.
 */
package com.evsalia.tensuranations.net;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.server.MenuService;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Networking between client and server:
 *  - Sync: a state tag sent to the client
 *  - MenuState: whether the player has the menu open
 *  - Action: a menu action with two arguments, handled by MenuService */
public final class NationNet {

    /**
     * Holds only static members and nested records, so it is never instantiated.
     */
    private NationNet() {}

    /** Client installs this to hear about new nation state. */
    public static Consumer<CompoundTag> clientSync = tag -> {};

    public record Sync(CompoundTag tag) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(TensuraNations.id("sync"));
        /**
         * The compound tag codec is mapped to and from the record, then cast to the registry-aware
         * buffer type that the registrar expects.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(Sync::new, Sync::tag).cast();

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record MenuState(boolean open) implements CustomPacketPayload {
        public static final Type<MenuState> TYPE = new Type<>(TensuraNations.id("menu_state"));
        /**
         * Encodes the flag as a single boolean; the reader consumes it in the same order it was
         * written.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MenuState> CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBoolean(msg.open),
                buf -> new MenuState(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Action(String action, String a, String b) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(TensuraNations.id("action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buf, msg) -> {
                    // The action name is capped at 64 characters and each argument at 32000.
                    // writeUtf throws on longer strings and readUtf rejects longer input, so the
                    // writer and reader limits must stay equal.
                    buf.writeUtf(msg.action, 64);
                    buf.writeUtf(msg.a, 32000);
                    buf.writeUtf(msg.b, 32000);
                },
                buf -> new Action(buf.readUtf(64), buf.readUtf(32000), buf.readUtf(32000)));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string must match on client and server for this channel to be accepted.
        PayloadRegistrar registrar = event.registrar("tensura_nations").versioned("1");
        // The handler reads clientSync when the work runs, so a consumer installed later still
        // receives every tag after that point.
        registrar.playToClient(Sync.TYPE, Sync.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> clientSync.accept(msg.tag)));
        registrar.playToServer(MenuState.TYPE, MenuState.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    // Packets whose context player is not a ServerPlayer are dropped without any
                    // reply.
                    if (ctx.player() instanceof ServerPlayer player) {
                        MenuService.setOpen(player, msg.open);
                    }
                }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        // The strings pass through unchanged; MenuService decides what a and b
                        // mean for each action name.
                        MenuService.handle(player, msg.action, msg.a, msg.b);
                    }
                }));
    }
}
