// Stand-in for io.github.manasmods.manascore.skill.api.SkillAPI (ManasCore): the skill registry and each living entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import java.util.Map;
import java.util.WeakHashMap;

import dev.architectury.registry.registries.MapRegistrar;
import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Entry point of the skill system. The registry is filled by the skill-holding mods; here the
 * Tensura skill constants ({@code io.github.manasmods.tensura.registry.skill.TensuraSkills}) are
 * loaded the first time the registry is asked for.
 */
public final class SkillAPI {
    private SkillAPI() {}

    private static final MapRegistrar<ManasSkill> REGISTRY =
            new MapRegistrar<>(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();
    private static boolean constantsLoaded;

    public static Registrar<ManasSkill> getSkillRegistry() {
        loadConstants();
        return REGISTRY;
    }

    /** The entity's skills: one storage per entity, read from its persistent data the first time. */
    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        synchronized (STORAGES) {
            return STORAGES.computeIfAbsent(entity, SkillStorage::new);
        }
    }

    private static synchronized void loadConstants() {
        if (constantsLoaded) return;
        constantsLoaded = true;
        try {
            Class.forName("io.github.manasmods.tensura.registry.skill.TensuraSkills", true,
                    SkillAPI.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // no skill-holding mod on the class path
        }
    }
}
