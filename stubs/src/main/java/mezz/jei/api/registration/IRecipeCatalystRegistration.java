// Stand-in for mezz.jei.api.registration.IRecipeCatalystRegistration (JEI): where plugins name the blocks/items that craft a recipe type.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {

    void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes);
}
