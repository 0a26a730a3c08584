// Stand-in for net.neoforged.neoforge.capabilities.Capabilities (NeoForge): the built-in capabilities the code uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /** Item slots of a block, asked from a side (or null). */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.createSided(
                ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

        private ItemHandler() {
        }
    }
}
