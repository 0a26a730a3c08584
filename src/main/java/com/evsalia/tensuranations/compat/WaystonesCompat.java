/*
 * Adapts the Waystones API to plain values for the rest of the mod: list builds one CompoundTag
 * per valid activated waystone, and teleport moves the player to a waystone chosen by UUID. Both
 * first build a default teleport context; list only uses it to read the cost and any error, while
 * teleport attaches the riders to it and runs the teleport. Failures reach callers as readable
 * strings made by errText.
 */
package com.evsalia.tensuranations.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystoneTeleportContext;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.blay09.mods.waystones.api.error.WaystoneTeleportError;
import net.blay09.mods.waystones.api.requirement.WarpRequirement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Optional Waystones backend: lists the player's activated waystones and teleports to them
 *  through Waystones' API. Waystones in another dimension get a distance of -1. */
public final class WaystonesCompat {
    private WaystonesCompat() {}

    /** The player's valid activated waystones as NBT tags, with Waystones' own cost text and
     *  whether the player can currently use them. */
    public static List<CompoundTag> list(ServerPlayer player) {
        List<CompoundTag> out = new ArrayList<>();
        for (Waystone w : WaystonesAPI.getActivatedWaystones(player)) {
            // Invalid waystones are left out of the list entirely rather than shown as unusable.
            if (!w.isValid()) continue;
            CompoundTag t = new CompoundTag();
            t.putString("key", "w|" + w.getWaystoneUid());
            t.putString("name", w.getEffectiveName().getString());
            t.putString("group", "Waystones");
            t.putInt("color", 0xB89CFF);
            boolean ok = true;
            String why = "";
            try {
                // The context is built here only to read requirements and errors; nothing is
                // teleported.
                var result = WaystonesAPI.createDefaultTeleportContext(player, w, ctx -> {});
                if (result.left().isPresent()) {
                    WarpRequirement req = WaystonesAPI.resolveRequirements(result.left().get());
                    List<Component> lines = new ArrayList<>();
                    req.appendHoverText(player, lines);
                    StringBuilder sb = new StringBuilder();
                    for (var l : lines) { if (sb.length() > 0) sb.append(", "); sb.append(l.getString()); }
                    why = sb.toString();
                    // The cost text is the requirement's hover lines joined with ", ", and ok
                    // follows whether the player can pay that cost right now.
                    ok = req.canAfford(player);
                } else if (result.right().isPresent()) {
                    ok = false;
                    why = result.right().get().getComponent() != null
                            ? result.right().get().getComponent().getString() : "can't go there";
                }
            } catch (Throwable ignored) {
                // keep whatever was gathered before the failure
            }
            t.putBoolean("ok", ok);
            // why is blanked for usable entries, and an unusable one with no text falls back to
            // "can't afford it"; cost always keeps the raw text.
            t.putString("why", ok ? "" : (why.isEmpty() ? "can't afford it" : why));
            t.putString("cost", why);
            t.putBoolean("xp", true);
            // Distance is in whole blocks, truncated, from the player to the centre of the
            // waystone block; offsets of 30 and 40 blocks on two axes give sqrt(2500) = 50.
            t.putInt("dist", w.getDimension().equals(player.level().dimension())
                    ? (int) Math.sqrt(w.getPos().distToCenterSqr(player.position())) : -1);
            out.add(t);
        }
        return out;
    }

    /** Teleports the player and the given entities to the waystone; returns an error message, or
     *  null on success. */
    public static String teleport(ServerPlayer player, UUID uid, List<Entity> riders) {
        var opt = WaystonesAPI.getWaystone(player.getServer(), uid);
        if (opt.isEmpty() || !opt.get().isValid())
            return "That waystone is gone.";
        var ctxR = WaystonesAPI.createDefaultTeleportContext(player, opt.get(), ctx -> {});
        // A context that can't be built is returned as an error before any riders are attached.
        if (ctxR.right().isPresent()) return errText(ctxR.right().get());
        WaystoneTeleportContext ctx = ctxR.left().get();
        // Riders are added to the same context, so they are moved by the same teleport as the
        // player.
        for (Entity e : riders) ctx.addAdditionalEntity(e);
        var err = WaystonesAPI.tryTeleport(ctx);
        // null means success; callers must treat any non-null string as the failure message.
        return err.right().isPresent() ? errText(err.right().get()) : null;
    }

    /**
     * Prefers the error's own component; otherwise splits the class name into lowercase words, so
     * a class named NoRoomLeft gives "Waystones said no (no room left).".
     */
    private static String errText(WaystoneTeleportError e) {
        return e.getComponent() != null ? e.getComponent().getString()
                : "Waystones said no (" + e.getClass().getSimpleName()
                        .replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase() + ").";
    }
}
