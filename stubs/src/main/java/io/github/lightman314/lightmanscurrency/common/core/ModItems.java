// Stand-in for io.github.lightman314.lightmanscurrency.common.core.ModItems (Lightman's Currency): the main chain's coin items, registered like vanilla items.
package io.github.lightman314.lightmanscurrency.common.core;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Registers the coins when loaded: copper, iron, gold, emerald, diamond, netherite. */
public final class ModItems {
    private ModItems() {}

    public static final Item COIN_COPPER = coin("coin_copper");
    public static final Item COIN_IRON = coin("coin_iron");
    public static final Item COIN_GOLD = coin("coin_gold");
    public static final Item COIN_EMERALD = coin("coin_emerald");
    public static final Item COIN_DIAMOND = coin("coin_diamond");
    public static final Item COIN_NETHERITE = coin("coin_netherite");

    private static Item coin(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("lightmanscurrency", path),
                new Item(new Item.Properties()));
    }
}
