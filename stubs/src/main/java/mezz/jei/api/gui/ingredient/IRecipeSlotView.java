// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotView (JEI): a read-only view of one laid-out recipe slot.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {

    RecipeIngredientRole getRole();

    /** The item stacks the slot cycles through. */
    Stream<ItemStack> getItemStacks();

    boolean isEmpty();
}
