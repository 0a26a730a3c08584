// Stand-in for net.minecraft.util.profiling.ProfilerFiller (Minecraft): receives profiler sections; nothing is measured here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** A profiler that ignores every section. */
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void startTick() {
    }

    default void endTick() {
    }

    default void push(String name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
        pop();
        push(name);
    }

    default void incrementCounter(String name) {
    }
}
