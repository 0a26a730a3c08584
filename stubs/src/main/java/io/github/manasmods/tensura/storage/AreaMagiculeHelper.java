// Stand-in for io.github.manasmods.tensura.storage.AreaMagiculeHelper (Tensura): the magicule density of each chunk, kept in memory per level.
package io.github.manasmods.tensura.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Each chunk of each level holds an amount of ambient magicule. A chunk nobody changed holds
 * {@link #DEFAULT_MAGICULE}; {@link #setMagicule} changes it.
 */
public final class AreaMagiculeHelper {
    private AreaMagiculeHelper() {}

    /** Magicule of an untouched chunk. */
    public static double DEFAULT_MAGICULE = 100.0;

    private static final Map<Level, Map<Long, Double>> CHUNKS = new WeakHashMap<>();

    /**
     * The magicule of the chunk the entity stands in.
     *
     * @param current true for the current amount; false for the chunk's untouched amount
     */
    public static double getMagicule(Entity entity, boolean current) {
        if (!current) return DEFAULT_MAGICULE;
        return getMagicule(entity.level(), new ChunkPos(entity.blockPosition()));
    }

    public static synchronized double getMagicule(Level level, ChunkPos chunk) {
        Map<Long, Double> chunks = CHUNKS.get(level);
        Double value = chunks == null ? null : chunks.get(chunk.toLong());
        return value == null ? DEFAULT_MAGICULE : value;
    }

    public static synchronized void setMagicule(Level level, ChunkPos chunk, double magicule) {
        CHUNKS.computeIfAbsent(level, l -> new HashMap<>()).put(chunk.toLong(), Math.max(0, magicule));
    }
}
