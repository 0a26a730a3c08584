// Stand-in for net.minecraft.world.item.ShovelItem (Minecraft): a tiered shovel, mining the blocks of minecraft:mineable/shovel.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Minecraft's shovel turns grass into a path when used on it; this stub has no such use action.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Item.Properties properties) {
        super(tier, TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/shovel")), properties);
    }
}
