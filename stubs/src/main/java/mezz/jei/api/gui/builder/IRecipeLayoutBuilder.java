// Stand-in for mezz.jei.api.gui.builder.IRecipeLayoutBuilder (JEI): where a category places a recipe's slots.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {

    /** A new slot at (x, y) of the recipe area. */
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}
