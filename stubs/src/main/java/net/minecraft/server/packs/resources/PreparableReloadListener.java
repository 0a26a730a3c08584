// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (Minecraft): something that reloads from data packs; the reload listeners the mod adds implement it.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    /**
     * Prepares (on the background executor), waits at the barrier, then applies (on the game
     * executor). Profilers may be null here.
     */
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Runs the whole reload on the calling thread with no barrier and waits for it (what the launcher uses). */
    default void reloadNow(ResourceManager manager) {
        // Minecraft's interface has no reloadNow; this stub adds it to run prepare and apply on
        // the calling thread.
        reload(PreparationBarrier.NONE, manager, null, null, Runnable::run, Runnable::run).join();
    }

    /** Where every listener waits after preparing until all have prepared. */
    interface PreparationBarrier {
        /** A barrier that lets everything through at once. */
        PreparationBarrier NONE = new PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };

        <T> CompletableFuture<T> wait(T value);
    }
}
