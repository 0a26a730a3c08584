// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge): what a payload handler knows: the player on its side, and a way to run work on the main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player; on the client the local player. */
    Player player();

    /** Which way the payload travelled. */
    PacketFlow flow();

    /** Runs the task on the main thread; here handling already happens there, so it runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** The direction of a payload. */
    enum PacketFlow {
        CLIENTBOUND,
        SERVERBOUND
    }
}
