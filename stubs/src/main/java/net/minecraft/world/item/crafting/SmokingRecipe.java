// Stand-in for net.minecraft.world.item.crafting.SmokingRecipe (Minecraft): a smoker recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    /** Cooking time used when a recipe file gives none. */
    public static final int DEFAULT_COOKING_TIME = 100;

    public SmokingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.SMOKING, group, ingredient, result, experience, cookingTime);
    }
}
