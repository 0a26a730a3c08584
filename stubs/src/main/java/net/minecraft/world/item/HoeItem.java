// Stand-in for net.minecraft.world.item.HoeItem (Minecraft): a tiered hoe, mining the blocks of minecraft:mineable/hoe.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The game's hoe tills dirt and grass in its useOn; this stub does not override useOn.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) {
        super(tier, TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/hoe")), properties);
    }
}
