// Stand-in for net.minecraft.world.item.crafting.SmeltingRecipe (Minecraft): a furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    /** Cooking time used when a recipe file gives none. */
    public static final int DEFAULT_COOKING_TIME = 200;

    public SmeltingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.SMELTING, group, ingredient, result, experience, cookingTime);
    }
}
