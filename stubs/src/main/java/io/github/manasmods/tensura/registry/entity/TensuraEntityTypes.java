// Stand-in for io.github.manasmods.tensura.registry.entity.TensuraEntityTypes (Tensura): the Tensura mobs the code names, registered in BuiltInRegistries.ENTITY_TYPE with their attributes.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/** Tameable Tensura mobs: health, attack, and the magicule/aura they start with (their maxima). */
public final class TensuraEntityTypes {
    private TensuraEntityTypes() {}

    public static final EntityType<TensuraTamableEntity> GOBLIN = register("goblin", 0.6F, 1.5F, 20, 3, 200, 200);
    public static final EntityType<TensuraTamableEntity> LIZARDMAN = register("lizardman", 0.7F, 2.0F, 30, 5, 400, 600);
    public static final EntityType<TensuraTamableEntity> DWARF = register("dwarf", 0.6F, 1.4F, 30, 5, 500, 500);
    public static final EntityType<TensuraTamableEntity> ORC = register("orc", 0.8F, 2.0F, 30, 6, 300, 500);
    public static final EntityType<TensuraTamableEntity> HORNED_BEAR = register("horned_bear", 1.4F, 1.6F, 40, 8, 400, 800);

    private static EntityType<TensuraTamableEntity> register(String path, float width, float height, double health,
                                                              double attack, double magicule, double aura) {
        EntityType<TensuraTamableEntity> type = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura", path),
                EntityType.Builder.<TensuraTamableEntity>of(TensuraTamableEntity::new, MobCategory.CREATURE)
                        .sized(width, height).build(path));
        DefaultAttributes.put(type, AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.ATTACK_DAMAGE, attack)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(TensuraAttributes.MAX_MAGICULE, magicule)
                .add(TensuraAttributes.MAX_AURA, aura)
                .build());
        return type;
    }
}
