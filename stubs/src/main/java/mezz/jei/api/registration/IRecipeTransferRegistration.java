// Stand-in for mezz.jei.api.registration.IRecipeTransferRegistration (JEI): where plugins add handlers that move a recipe into a menu.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IRecipeTransferRegistration {

    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                                                                      RecipeType<R> recipeType);
}
