// Stand-in for net.minecraft.world.item.crafting.CampfireCookingRecipe (Minecraft): a campfire recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    /** Cooking time used when a recipe file gives none. */
    public static final int DEFAULT_COOKING_TIME = 600;

    /**
     * Takes no recipe book category, unlike Minecraft's constructor.
     */
    public CampfireCookingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.CAMPFIRE_COOKING, group, ingredient, result, experience, cookingTime);
    }
}
