// Stand-in for net.minecraft.world.item.AxeItem (Minecraft): a tiered axe, mining the blocks of minecraft:mineable/axe.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The game's axe strips logs, scrapes copper and removes wax in its useOn; this stub does not
 * override useOn.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/axe")), properties);
    }
}
