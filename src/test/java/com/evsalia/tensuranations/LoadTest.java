/*
 * Loads the mod with a client-side Launcher, using load() rather than start(), and checks that the
 * deferred registers filled the global registries. The check is that each block's item is the same
 * object as the item under its id, and that the letter item and the storage terminal menu are
 * present.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host constructs the mod and its deferred registers fill the registries. */
class LoadTest {
    @Test
    void loadingRegistersBlocksItemsAndMenu(@TempDir Path run) {
        new Launcher(Dist.CLIENT, run, Set.of()).load();
        // assertSame needs the block's own item to be the same instance registered under the same
        // id, not just an equal one.
        for (String id : new String[] {"nation_core", "mine_core", "war_table", "treasury_vault"})
            assertSame(BuiltInRegistries.BLOCK.get(TensuraNations.id(id)).asItem(),
                    BuiltInRegistries.ITEM.get(TensuraNations.id(id)), id);
        assertTrue(BuiltInRegistries.ITEM.containsKey(TensuraNations.id("letter")));
        assertSame(TensuraNations.TERMINAL_MENU.get(), BuiltInRegistries.MENU.get(TensuraNations.id("storage_terminal")));
    }
}
