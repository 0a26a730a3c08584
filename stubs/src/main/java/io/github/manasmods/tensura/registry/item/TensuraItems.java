// Stand-in for io.github.manasmods.tensura.registry.item.TensuraItems (Tensura): the few Tensura items the code names, registered like vanilla items.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Registers its items when loaded (BuiltInRegistries loads it). */
public final class TensuraItems {
    private TensuraItems() {}

    /** Tensura's coins, the main coin chain of Lightman's Currency when it is loaded. */
    public static final Item BRONZE_COIN = register("bronze_coin", new Item.Properties());
    public static final Item SILVER_COIN = register("silver_coin", new Item.Properties());
    public static final Item GOLD_COIN = register("gold_coin", new Item.Properties());
    public static final Item STELLAR_GOLD_COIN = register("stellar_gold_coin", new Item.Properties());
    public static final Item MEDIUM_QUALITY_MAGIC_CRYSTAL = register("medium_quality_magic_crystal", new Item.Properties());
    public static final Item HIGH_QUALITY_MAGIC_CRYSTAL = register("high_quality_magic_crystal", new Item.Properties());
    /** Gear: one per stack. */
    public static final Item HIHIIROKANE_SWORD = register("hihiirokane_sword", new Item.Properties().stacksTo(1));
    public static final Item PURE_MAGISTEEL_SWORD = register("pure_magisteel_sword", new Item.Properties().stacksTo(1));
    public static final Item ADAMANTITE_SWORD = register("adamantite_sword", new Item.Properties().stacksTo(1));

    private static Item register(String path, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", path), new Item(properties));
    }
}
