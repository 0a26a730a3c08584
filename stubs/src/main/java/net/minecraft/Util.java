// Stand-in for net.minecraft.Util (Minecraft): clock readings and small shared helpers.
package net.minecraft;

import java.util.UUID;
import java.util.function.Consumer;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private Util() {
    }

    /** Milliseconds from a monotonic clock (for measuring time spans). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    /** Wall-clock milliseconds since the epoch. */
    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    /** Applies the initializer to the object and returns it. */
    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }
}
