// Stand-in for mezz.jei.api.constants.RecipeTypes (JEI): JEI's recipe types for vanilla recipes.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    private RecipeTypes() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            (RecipeType<RecipeHolder<CraftingRecipe>>) (RecipeType) RecipeType.create("minecraft", "crafting", RecipeHolder.class);
}
