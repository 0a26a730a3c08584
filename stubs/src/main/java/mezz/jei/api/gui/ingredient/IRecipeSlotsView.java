// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotsView (JEI): a read-only view of a laid-out recipe's slots.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotsView {

    List<IRecipeSlotView> getSlotViews();

    /** The slots with that role, in the order they were added. */
    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);
}
