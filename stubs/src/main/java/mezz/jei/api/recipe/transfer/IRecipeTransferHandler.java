// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferHandler (JEI): moves a shown recipe's ingredients into a menu.
package mezz.jei.api.recipe.transfer;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** @param <C> the menu class, @param <R> the recipe class */
public interface IRecipeTransferHandler<C extends AbstractContainerMenu, R> {

    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    RecipeType<R> getRecipeType();

    /**
     * Moves (or, with {@code doTransfer} false, checks moving) the recipe into the menu.
     *
     * @return null on success, else the error
     */
    IRecipeTransferError transferRecipe(C container, R recipe, IRecipeSlotsView recipeSlots, Player player,
                                        boolean maxTransfer, boolean doTransfer);
}
