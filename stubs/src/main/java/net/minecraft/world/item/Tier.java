// Stand-in for net.minecraft.world.item.Tier (Minecraft): a tool material (durability, mining speed, damage bonus, repair item).
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

/**
 * Minecraft's Tier also has getIncorrectBlocksForDrops, which this stub lacks.
 */
public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();

    Ingredient getRepairIngredient();
}
