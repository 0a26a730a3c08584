// Stand-in for net.minecraft.world.inventory.ResultSlot (Minecraft): the crafting output slot; taking from it uses up one of each grid stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Remainders (bottles, buckets) come from the recipe the result container remembers, or from the
 * items' own crafting remainders when it remembers none.
 */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) {
            removeCount += Math.min(amount, getItem().getCount());
        }
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    @Override
    protected void onSwapCraft(int amount) {
        removeCount += amount;
    }

    @Override
    protected void checkTakeAchievements(ItemStack stack) {
        if (removeCount > 0) {
            stack.onCraftedBy(player.level(), player, removeCount);
        }
        if (container instanceof RecipeCraftingHolder holder) {
            holder.awardUsedRecipes(player, craftSlots.getItems());
        }
        removeCount = 0;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        int left = positioned.left();
        int top = positioned.top();
        List<ItemStack> remaining = remainingItems(input);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int index = x + left + (y + top) * craftSlots.getWidth();
                ItemStack current = craftSlots.getItem(index);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!current.isEmpty()) {
                    craftSlots.removeItem(index, 1);
                    current = craftSlots.getItem(index);
                }
                if (rest.isEmpty()) {
                    continue;
                }
                if (current.isEmpty()) {
                    craftSlots.setItem(index, rest);
                } else if (ItemStack.isSameItemSameComponents(current, rest)) {
                    rest.grow(current.getCount());
                    craftSlots.setItem(index, rest);
                } else {
                    player.getInventory().add(rest);
                    if (!rest.isEmpty()) {
                        player.drop(rest, false);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<ItemStack> remainingItems(CraftingInput input) {
        // The game instead finds the crafting recipe that matches the grid in the level and uses
        // its remainders, and when none matches it returns the grid's own items; this stub uses
        // the remembered recipe or each item's crafting remainder.
        if (container instanceof RecipeCraftingHolder holder && holder.getRecipeUsed() != null
                && holder.getRecipeUsed().value() instanceof CraftingRecipe recipe) {
            return ((Recipe<CraftingInput>) recipe).getRemainingItems(input);
        }
        List<ItemStack> out = new ArrayList<>(input.size());
        for (ItemStack stack : input.items()) {
            out.add(stack.getCraftingRemainingItem());
        }
        return out;
    }

    @Override
    public boolean isFake() {
        return true;
    }
}
