/*
 * Feeds JEI a custom recipe category whose recipes come from a bundled evolution_paths.json, plus
 * a transfer handler for crafting recipes on the terminal menu. registerRecipes turns each JSON
 * path into an Evo record, and Category lays each Evo out as a from slot, a grid of catalyst
 * slots, an output slot and the altar. The altar stack is rebuilt from the registry on every call,
 * and it serves as the category icon, the registered catalyst and the catalyst slot in each
 * recipe. The transfer handler moves no items on the client; it packs the recipe's candidate item
 * ids into one string and sends it to the server in a NationNet.Action.
 */
package com.evsalia.tensuranations.compat;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.net.NationNet;
import com.evsalia.tensuranations.server.TerminalMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

/** JEI plugin: shows the gear-evolution paths as recipes on the Evolution Altar and adds
 *  crafting recipe transfer for the terminal. */
@JeiPlugin
public class NationsJei implements IModPlugin {

    /** A path: from + catalysts → to, performed on the Evolution Altar. */
    public record Evo(Item from, Item to, List<ItemStack> catalysts) {}

    /**
     * Shared key that ties the category, the registered recipes and the altar catalyst together;
     * all three must use this same instance.
     */
    public static final RecipeType<Evo> TYPE =
            RecipeType.create("tensura_nations", "gear_evolution", Evo.class);

    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("tensura_nations", "jei");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    /**
     * Looks the altar up by id on each call and wraps it in a new stack of one.
     */
    private static ItemStack altar() {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura_nations", "evolution_altar"));
        return new ItemStack(item);
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new Category(registration.getJeiHelpers().getGuiHelper().createDrawableItemStack(altar())));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        List<Evo> list = new ArrayList<>();
        try (InputStream in = NationsJei.class.getResourceAsStream("/assets/tensura_nations/evolution_paths.json")) {
            // Returning here also skips the addRecipes call below, so JEI is given no list for
            // TYPE at all.
            if (in == null) return;
            // The resource must be a top-level JSON array of objects with string from and to ids
            // and a catalyst array; each catalyst object contributes only the first id of its
            // items array, together with its count.
            JsonArray paths = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonArray();
            for (JsonElement pe : paths) {
                JsonObject p = pe.getAsJsonObject();
                Item from = item(p.get("from").getAsString());
                Item to = item(p.get("to").getAsString());
                // An unknown from or to id skips just this one path.
                if (from == null || to == null) continue;
                List<ItemStack> cats = new ArrayList<>();
                boolean ok = true;
                for (JsonElement ce : p.getAsJsonArray("catalyst")) {
                    JsonObject co = ce.getAsJsonObject();
                    Item ci = item(co.getAsJsonArray("items").get(0).getAsString());
                    // One unknown catalyst drops the whole path, so a recipe is never shown with
                    // an ingredient missing.
                    if (ci == null) { ok = false; break; }
                    cats.add(new ItemStack(ci, co.get("count").getAsInt()));
                }
                if (ok) list.add(new Evo(from, to, cats));
            }
        } catch (Exception ignored) {}
        registration.addRecipes(TYPE, list);
    }

    /** Crafting recipe transfer in the terminal: sends each grid slot's candidate item ids to the
     *  server as a "storage_grid_fill" action. */
    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new TerminalTransfer(), RecipeTypes.CRAFTING);
    }

    private static final class TerminalTransfer implements IRecipeTransferHandler<TerminalMenu, RecipeHolder<CraftingRecipe>> {
        @Override public Class<? extends TerminalMenu> getContainerClass() { return TerminalMenu.class; }
        @Override public Optional<MenuType<TerminalMenu>> getMenuType() {
            return Optional.of(TensuraNations.TERMINAL_MENU.get());
        }
        @Override public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() { return RecipeTypes.CRAFTING; }

        @Override
        public IRecipeTransferError transferRecipe(TerminalMenu mc, RecipeHolder<CraftingRecipe> recipe,
                                                   IRecipeSlotsView view, Player player, boolean doEverything, boolean doTransfer) {
            // JEI also calls with doTransfer false only to check whether a transfer is possible;
            // returning null there reports it as possible.
            if (!doTransfer) return null;
            StringBuilder tags = new StringBuilder();
            List<IRecipeSlotView> inputs = view.getSlotViews(RecipeIngredientRole.INPUT);
            // Always emits nine semicolon-separated fields, one per crafting grid slot in view
            // order, and fields past the end of inputs stay empty; with four input views the
            // string looks like a;b;c;d;;;;; with eight separators.
            for (int i = 0; i < 9; i++) {
                if (i > 0) tags.append(';');
                if (i < inputs.size()) {
                    // up to 32 candidate item ids for this slot, comma-separated
                    LinkedHashSet<String> ids = new LinkedHashSet<>();
                    // The LinkedHashSet keeps the order JEI lists the candidates in and collapses
                    // duplicate ids; a slot with no candidates yields an empty field.
                    inputs.get(i).getItemStacks().forEach(is -> {
                        if (ids.size() < 32) ids.add(BuiltInRegistries.ITEM.getKey(is.getItem()).toString());
                    });
                    tags.append(String.join(",", ids));
                }
            }
            // The amount is "max" when JEI asks to transfer everything and "1" otherwise; no slot
            // changes here, so the result depends entirely on how the server handles this action.
            PacketDistributor.sendToServer(new NationNet.Action("storage_grid_fill",
                    doEverything ? "max" : "1", tags.toString()));
            return null;
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(altar(), TYPE);
    }

    /**
     * Returns null for a malformed id or for one missing from the registry; checking containsKey
     * first avoids taking whatever get returns for an absent key.
     */
    private static Item item(String id) {
        var rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        return BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl) : null;
    }

    private static final class Category implements IRecipeCategory<Evo> {
        private final IDrawable icon;
        Category(IDrawable icon) { this.icon = icon; }

        @Override public RecipeType<Evo> getRecipeType() { return TYPE; }
        @Override public Component getTitle() { return Component.literal("Gear Evolution"); }
        @Override public IDrawable getIcon() { return icon; }
        @Override public int getWidth() { return 156; }
        @Override public int getHeight() { return 62; }

        @Override
        public void setRecipe(IRecipeLayoutBuilder b, Evo r, IFocusGroup focuses) {
            // slot indexes positions in a five-wide grid that starts at 4,4 with 18-pixel steps;
            // the from item takes position 0, so catalysts fill positions from 1 onward.
            int slot = 0;
            b.addSlot(RecipeIngredientRole.INPUT, 4, 4).addItemStack(new ItemStack(r.from()));
            slot++;
            for (ItemStack c : r.catalysts()) {
                // For example, the fourth catalyst has slot 4 and sits at x=76, y=4, and the fifth
                // wraps to slot 5 at x=4, y=22.
                b.addSlot(RecipeIngredientRole.INPUT, 4 + (slot % 5) * 18, 4 + (slot / 5) * 18).addItemStack(c);
                slot++;
            }
            // The output and the altar sit in a fixed right-hand column at x=134, next to the
            // arrow and "at" labels that draw places at x=110 and x=118.
            b.addSlot(RecipeIngredientRole.OUTPUT, 134, 4).addItemStack(new ItemStack(r.to()));
            b.addSlot(RecipeIngredientRole.CATALYST, 134, 28).addItemStack(altar());
        }

        @Override
        public void draw(Evo r, IRecipeSlotsView v, GuiGraphics g, double mx, double my) {
            var font = Minecraft.getInstance().font;
            g.drawString(font, "→", 110, 8, 0xFF808080, false);
            g.drawString(font, "at", 118, 32, 0xFF808080, false);
            g.drawString(font, "Core needs full EP", 4, 50, 0xFF808080, false);
        }
    }
}
