// Stand-in for net.minecraft.world.inventory.RecipeCraftingHolder (Minecraft): a result container remembering which recipe produced its item.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/**
 * The game refuses a recipe here only with the doLimitedCrafting rule on and the recipe not yet
 * unlocked; recipe unlocking is not modelled, so every recipe is accepted.
 */
public interface RecipeCraftingHolder {
    void setRecipeUsed(RecipeHolder<?> recipe);

    RecipeHolder<?> getRecipeUsed();

    /**
     * Empty here; the game fires the crafted-recipe trigger and unlocks non-special recipes.
     */
    default void awardUsedRecipes(Player player, List<ItemStack> items) {
    }

    default boolean setRecipeUsed(Level level, ServerPlayer player, RecipeHolder<?> recipe) {
        setRecipeUsed(recipe);
        return true;
    }
}
