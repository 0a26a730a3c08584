// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension (NeoForge): makes a MenuType from a factory that also gets the extra data.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        // Requires no feature flags, whereas NeoForge passes FeatureFlags.DEFAULT_FLAGS.
        return new MenuType<>(factory, FeatureFlagSet.of());
    }
}
