// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferError (JEI): why a recipe can't be moved into a menu.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {

    enum Type { INTERNAL, USER_FACING, COSMETIC }

    Type getType();
}
