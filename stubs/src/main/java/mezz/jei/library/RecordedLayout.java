// Stand-in for mezz.jei.library.RecordedLayout (JEI, stand-in helper in place of its recipe layout): records the slots a category lays out for one recipe and serves them as a slots view.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

/** The slots added through {@link #addSlot}, in order, each with its role, position and stacks. */
public final class RecordedLayout implements IRecipeLayoutBuilder, IRecipeSlotsView {
    private final List<Slot> slots = new ArrayList<>();

    @Override
    public Slot addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    public List<Slot> getSlots() {
        return Collections.unmodifiableList(slots);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews() {
        return List.copyOf(slots);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        List<IRecipeSlotView> out = new ArrayList<>();
        for (Slot slot : slots) if (slot.role == role) out.add(slot);
        return out;
    }

    /** One slot. */
    public static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final int x, y;
        private final List<ItemStack> stacks = new ArrayList<>();

        Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        public int getX() { return x; }
        public int getY() { return y; }

        public List<ItemStack> getStacks() {
            return Collections.unmodifiableList(stacks);
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) {
            stacks.addAll(list);
            return this;
        }

        @Override public RecipeIngredientRole getRole() { return role; }
        @Override public Stream<ItemStack> getItemStacks() { return stacks.stream(); }
        @Override public boolean isEmpty() { return stacks.isEmpty(); }
    }
}
