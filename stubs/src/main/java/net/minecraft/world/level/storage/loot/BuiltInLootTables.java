// Stand-in for net.minecraft.world.level.storage.loot.BuiltInLootTables (Minecraft): keys of the built-in loot tables the code names.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    /** The key of the empty table (blocks and entities that drop nothing). */
    public static final ResourceKey<LootTable> EMPTY =
            ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("empty"));

    private BuiltInLootTables() {
    }
}
