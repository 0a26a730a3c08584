// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes (Minecraft): the attribute base values per entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static final AttributeSupplier EMPTY = AttributeSupplier.builder().build();

    /** The type's base values; a type with none set uses the attribute defaults. */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        // Vanilla returns null for a type with no entry; this stub gives an empty supplier.
        return s != null ? s : EMPTY;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** Sets a type's base values (vanilla types at their creation, modded ones from the attribute creation event). */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
