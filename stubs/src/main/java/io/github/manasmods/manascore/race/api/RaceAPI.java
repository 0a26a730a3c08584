// Stand-in for io.github.manasmods.manascore.race.api.RaceAPI (ManasCore): the race registry and each living entity's race storage.
package io.github.manasmods.manascore.race.api;

import java.util.Map;
import java.util.WeakHashMap;

import dev.architectury.registry.registries.MapRegistrar;
import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Entry point of the race system. The Tensura race constants
 * ({@code io.github.manasmods.tensura.registry.race.TensuraRaces}) are loaded the first time the
 * registry is asked for.
 */
public final class RaceAPI {
    private RaceAPI() {}

    private static final MapRegistrar<ManasRace> REGISTRY =
            new MapRegistrar<>(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Map<LivingEntity, RaceStorage> STORAGES = new WeakHashMap<>();
    private static boolean constantsLoaded;

    public static Registrar<ManasRace> getRaceRegistry() {
        loadConstants();
        return REGISTRY;
    }

    /** The entity's race storage: one per entity, read from its persistent data the first time. */
    public static RaceStorage getRaceFrom(LivingEntity entity) {
        synchronized (STORAGES) {
            return STORAGES.computeIfAbsent(entity, RaceStorage::new);
        }
    }

    private static synchronized void loadConstants() {
        if (constantsLoaded) return;
        constantsLoaded = true;
        try {
            Class.forName("io.github.manasmods.tensura.registry.race.TensuraRaces", true,
                    RaceAPI.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // no race-holding mod on the class path
        }
    }
}
