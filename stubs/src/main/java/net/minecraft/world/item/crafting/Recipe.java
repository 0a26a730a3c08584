// Stand-in for net.minecraft.world.item.crafting.Recipe (Minecraft): a recipe matching an input and producing a result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Declares no getSerializer, which Minecraft's Recipe requires of every recipe.
 */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    /** What stays in each input slot after crafting (buckets, bottles...). */
    default List<ItemStack> getRemainingItems(T input) {
        List<ItemStack> out = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) {
            out.add(input.getItem(i).getCraftingRemainingItem());
        }
        return out;
    }

    default List<Ingredient> getIngredients() {
        return List.of();
    }

    default boolean isSpecial() {
        return false;
    }

    default String getGroup() {
        return "";
    }

    RecipeType<?> getType();
}
