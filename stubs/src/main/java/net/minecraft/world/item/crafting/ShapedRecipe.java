// Stand-in for net.minecraft.world.item.crafting.ShapedRecipe (Minecraft): a crafting recipe with a fixed pattern (mirrored patterns match too).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final String group;
    private final int width;
    private final int height;
    private final List<Ingredient> ingredients;
    private final ItemStack result;
    private final int ingredientCount;

    /** ingredients are the pattern cells, row-major, Ingredient.EMPTY for a blank cell. */
    public ShapedRecipe(String group, int width, int height, List<Ingredient> ingredients, ItemStack result) {
        // The game's ShapedRecipe takes a crafting book category and a ShapedRecipePattern instead
        // of the cell list, width and height that this stub takes.
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException("Pattern of " + width + "x" + height + " needs " + width * height
                    + " cells, got " + ingredients.size());
        }
        this.group = group;
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
        int n = 0;
        for (Ingredient ingredient : ingredients) {
            if (!ingredient.isEmpty()) {
                n++;
            }
        }
        this.ingredientCount = n;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredientCount || input.width() != width || input.height() != height) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = mirrored
                        ? ingredients.get(width - x - 1 + y * width)
                        : ingredients.get(x + y * width);
                if (!ingredient.test(input.getItem(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        return w >= width && h >= height;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public String getGroup() {
        return group;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
