package com.evsalia.tensuranations.mixin.compat;

import fr.shoqapik.w2w2.W2w2Mod;

import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** When a waystone is updated, W2W2 only sends the waypoint packet to players who have
 *  activated that waystone.
 *
 *  @Pseudo and `require = 0` keep this inert when W2W2 is missing or doesn't match. */
@Pseudo
@Mixin(targets = "fr.shoqapik.w2w2.W2w2Mod", remap = false)
public abstract class WaystoneWaypointMixin {

    /**
     * Gives the redirect a way to call the target's private sender on the same instance.
     */
    @Shadow(remap = false)
    private void sendWaypointPacket(ServerPlayer player, Waystone waystone) {
        // Shadowed; the real body is in the target class.
    }

    /**
     * Only the sendWaypointPacket calls inside onWaystoneUpdated come through here. They keep the
     * same player and waystone, and other callers are untouched.
     */
    @Redirect(
            method = "onWaystoneUpdated",
            at = @At(value = "INVOKE",
                    target = "Lfr/shoqapik/w2w2/W2w2Mod;"
                            + "sendWaypointPacket(Lnet/minecraft/server/level/ServerPlayer;"
                            + "Lnet/blay09/mods/waystones/api/Waystone;)V"),
            require = 0,
            remap = false
    )
    private void tensura_nations$onlyKnownWaystones(W2w2Mod self, ServerPlayer player,
                                                     Waystone waystone) {
        boolean known;
        // Throwable also catches linkage errors if the waystone API changes. In that case the
        // update is dropped for this player rather than crashing.
        try {
            known = WaystonesAPI.isWaystoneActivated(player, waystone);
        } catch (Throwable ignored) {
            return; // can't confirm activation, so send nothing
        }
        // Players who never activated this waystone get no packet.
        if (known) {
            sendWaypointPacket(player, waystone);
        }
    }
}
