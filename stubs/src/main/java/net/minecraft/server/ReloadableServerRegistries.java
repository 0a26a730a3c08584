// Stand-in for net.minecraft.server.ReloadableServerRegistries (Minecraft): the data-pack registries reloaded with the data (loot tables here).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {

    /** The loaded loot tables by key; the data loader fills it at start and on reload. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new LinkedHashMap<>();

        /** The table, or the empty table for an unknown key (as the game does). */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        public Collection<ResourceLocation> getKeys() {
            return Collections.unmodifiableList(lootTables.keySet().stream().map(ResourceKey::location).toList());
        }

        public void setLootTables(Map<ResourceLocation, LootTable> tables) {
            lootTables.clear();
            tables.forEach((id, table) -> lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), table));
        }
    }
}
