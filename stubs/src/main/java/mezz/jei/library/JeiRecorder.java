// Stand-in for mezz.jei.library.JeiRecorder (JEI, stand-in helper in place of its plugin loader): runs a plugin's registration calls against in-memory registrations and keeps what was registered.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Implements JEI's registration interfaces by recording: categories, recipes per type, catalysts
 * per type and transfer handlers. {@link #run} calls a plugin in JEI's order; {@link #layout} lays
 * out one recipe through its category.
 */
public final class JeiRecorder implements IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IRecipeTransferRegistration, IJeiHelpers, IGuiHelper {

    /** A registered transfer handler and the recipe type it serves. */
    public record Transfer(IRecipeTransferHandler<?, ?> handler, RecipeType<?> recipeType) {}

    /** A drawable showing an item stack (nothing is drawn here). */
    public record ItemStackDrawable(ItemStack stack) implements IDrawable {
        @Override public int getWidth() { return 16; }
        @Override public int getHeight() { return 16; }
        /**
         * Nothing is drawn here, while the drawable from JEI's createDrawableItemStack renders the
         * item; only the 16 by 16 size matches.
         */
        @Override public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {}
    }

    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final List<Transfer> transfers = new ArrayList<>();

    /** Runs the plugin's registrations: categories, recipes, catalysts, transfer handlers. */
    public static JeiRecorder run(IModPlugin plugin) {
        // Only these four hooks run, and nothing else happens between them; JEI's own loader also
        // calls other plugin hooks, such as registerGuiHandlers and onRuntimeAvailable, that this
        // stub interface lacks.
        JeiRecorder recorder = new JeiRecorder();
        plugin.registerCategories(recorder);
        plugin.registerRecipes(recorder);
        plugin.registerRecipeCatalysts(recorder);
        plugin.registerRecipeTransferHandlers(recorder);
        return recorder;
    }

    /** Lays out {@code recipe} with its category, without focus. */
    public static <T> RecordedLayout layout(IRecipeCategory<T> category, T recipe) {
        RecordedLayout layout = new RecordedLayout();
        category.setRecipe(layout, recipe, IFocusGroup.EMPTY);
        return layout;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        // Categories are appended without checks, so a second category with an already used recipe
        // type is kept and getCategory returns the earlier one; JEI rejects that duplicate when it
        // is registered.
        Collections.addAll(categories, added);
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
    }

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(catalyst);
        }
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                                                                             RecipeType<R> recipeType) {
        transfers.add(new Transfer(handler, recipeType));
    }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new ItemStackDrawable(stack);
    }

    public List<IRecipeCategory<?>> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    /** The category registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getCategory(RecipeType<T> type) {
        for (IRecipeCategory<?> category : categories) {
            if (category.getRecipeType().equals(type)) return (IRecipeCategory<T>) category;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> type) {
        return (List<T>) Collections.unmodifiableList(recipes.getOrDefault(type, List.of()));
    }

    public Map<RecipeType<?>, List<Object>> getAllRecipes() {
        return Collections.unmodifiableMap(recipes);
    }

    public List<ItemStack> getCatalysts(RecipeType<?> type) {
        return Collections.unmodifiableList(catalysts.getOrDefault(type, List.of()));
    }

    public List<Transfer> getTransfers() {
        return Collections.unmodifiableList(transfers);
    }
}
