// Stand-in for net.minecraft.world.item.FishingRodItem (Minecraft): the fishing rod; casting is not modelled.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int getEnchantmentValue() {
        return 1;
    }
}
