// Stand-in for net.minecraft.world.item.crafting.BlastingRecipe (Minecraft): a blast furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    /** Cooking time used when a recipe file gives none. */
    public static final int DEFAULT_COOKING_TIME = 100;

    /**
     * Takes no recipe book category, unlike Minecraft's constructor.
     */
    public BlastingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.BLASTING, group, ingredient, result, experience, cookingTime);
    }
}
