// Stand-in for io.github.manasmods.tensura.storage.TensuraStorages (Tensura): finds the storages Tensura attaches to entities.
package io.github.manasmods.tensura.storage;

import java.util.Map;
import java.util.WeakHashMap;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraStorages {
    private TensuraStorages() {}

    private static final Map<LivingEntity, ExistenceStorage> EXISTENCE = new WeakHashMap<>();

    /** The entity's existence values: one storage per entity, its values in the entity's persistent data. */
    public static IExistence getExistenceFrom(LivingEntity entity) {
        synchronized (EXISTENCE) {
            return EXISTENCE.computeIfAbsent(entity, ExistenceStorage::new);
        }
    }
}
