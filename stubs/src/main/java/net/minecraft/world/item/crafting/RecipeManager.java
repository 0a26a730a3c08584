// Stand-in for net.minecraft.world.item.crafting.RecipeManager (Minecraft): the loaded recipes by type and id; finds the recipe for an input.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Filled by {@link #apply(Map)} from the data packs' recipe files (the host calls it at start and
 * on reload) or by {@link #replaceRecipes}. Reads the vanilla kinds crafting_shaped,
 * crafting_shapeless, smelting, blasting, smoking and campfire_cooking; a file of another kind
 * is counted in {@link #skipped()} and left out.
 */
public class RecipeManager {
    private Map<RecipeType<?>, List<RecipeHolder<?>>> byType = Map.of();
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();
    private int skipped;

    public RecipeManager() {
    }

    public RecipeManager(HolderLookup.Provider registries) {
    }

    /** Replaces every recipe with the ones parsed from the given recipe files (id → json). */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        int failed = 0;
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            Optional<RecipeHolder<?>> holder = e.getValue().isJsonObject()
                    ? fromJson(e.getKey(), e.getValue().getAsJsonObject())
                    : Optional.empty();
            if (holder.isPresent()) {
                recipes.add(holder.get());
            } else {
                failed++;
            }
        }
        replaceRecipes(recipes);
        skipped = failed;
    }

    /** How many recipe files the last {@link #apply} could not read. */
    public int skipped() {
        return skipped;
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<RecipeType<?>, List<RecipeHolder<?>>> types = new LinkedHashMap<>();
        Map<ResourceLocation, RecipeHolder<?>> names = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            if (names.put(holder.id(), holder) != null) {
                throw new IllegalStateException("Duplicate recipe " + holder.id());
            }
            types.computeIfAbsent(holder.value().getType(), t -> new ArrayList<>()).add(holder);
        }
        this.byType = types;
        this.byName = names;
    }

    @SuppressWarnings("unchecked")
    private <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<?>> list = byType.getOrDefault(type, List.of());
        return (List<RecipeHolder<T>>) (List<?>) list;
    }

    /** The first recipe of the type matching the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type,
            I input, Level level) {
        return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
    }

    /** As above, trying the last used recipe first. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type,
            I input, Level level, RecipeHolder<T> last) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        if (last != null && last.value().matches(input, level)) {
            return Optional.of(last);
        }
        for (RecipeHolder<T> holder : this.<I, T>byType(type)) {
            if (holder.value().matches(input, level)) {
                return Optional.of(holder);
            }
        }
        return Optional.empty();
    }

    /**
     * Matches come back in load order, while Minecraft sorts them by the description id of each
     * result item.
     */
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type,
            I input, Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> holder : this.<I, T>byType(type)) {
            if (holder.value().matches(input, level)) {
                out.add(holder);
            }
        }
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return List.copyOf(this.<I, T>byType(type));
    }

    /** What stays in each input slot after crafting with the matching recipe (or the plain remainders). */
    public <I extends RecipeInput, T extends Recipe<I>> List<ItemStack> getRemainingItemsFor(RecipeType<T> type,
            I input, Level level) {
        Optional<RecipeHolder<T>> match = getRecipeFor(type, input, level);
        if (match.isPresent()) {
            return match.get().value().getRemainingItems(input);
        }
        List<ItemStack> out = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) {
            out.add(input.getItem(i));
        }
        return out;
    }

    public Optional<? extends RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(byName.values());
    }

    public Stream<ResourceLocation> getRecipeIds() {
        return byName.keySet().stream();
    }

    // ---- recipe files -----------------------------------------------------------

    /** One recipe from its json; empty for unknown kinds, unknown items or malformed files. */
    public static Optional<RecipeHolder<?>> fromJson(ResourceLocation id, JsonObject json) {
        try {
            Recipe<?> recipe = parse(json);
            return recipe == null ? Optional.empty() : Optional.of(new RecipeHolder<>(id, recipe));
        } catch (RuntimeException malformed) {
            return Optional.empty();
        }
    }

    private static Recipe<?> parse(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        if (!type.contains(":")) {
            type = "minecraft:" + type;
        }
        String group = json.has("group") ? json.get("group").getAsString() : "";
        switch (type) {
            // Short rows are padded with spaces, blank edge rows and columns are kept, unused key
            // symbols are ignored and a pattern may exceed 3x3. Minecraft's pattern codec rejects
            // uneven rows, unused keys and patterns over 3x3, and it trims blank edges.
            case "minecraft:crafting_shaped": {
                JsonArray rows = json.getAsJsonArray("pattern");
                JsonObject key = json.getAsJsonObject("key");
                int height = rows.size();
                int width = 0;
                for (JsonElement row : rows) {
                    width = Math.max(width, row.getAsString().length());
                }
                List<Ingredient> cells = new ArrayList<>(width * height);
                for (JsonElement rowElement : rows) {
                    String row = rowElement.getAsString();
                    for (int x = 0; x < width; x++) {
                        char c = x < row.length() ? row.charAt(x) : ' ';
                        if (c == ' ') {
                            cells.add(Ingredient.EMPTY);
                            continue;
                        }
                        JsonElement ingredientJson = key.get(String.valueOf(c));
                        Ingredient ingredient = ingredientJson == null ? null : Ingredient.fromJson(ingredientJson);
                        if (ingredient == null) {
                            return null;
                        }
                        cells.add(ingredient);
                    }
                }
                ItemStack result = resultFromJson(json.get("result"));
                return result.isEmpty() ? null : new ShapedRecipe(group, width, height, cells, result);
            }
            // Puts no upper bound on the ingredient count, while Minecraft rejects a shapeless
            // recipe with more than nine.
            case "minecraft:crafting_shapeless": {
                List<Ingredient> ingredients = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray("ingredients")) {
                    Ingredient ingredient = Ingredient.fromJson(element);
                    if (ingredient == null) {
                        return null;
                    }
                    ingredients.add(ingredient);
                }
                ItemStack result = resultFromJson(json.get("result"));
                return result.isEmpty() || ingredients.isEmpty() ? null : new ShapelessRecipe(group, result, ingredients);
            }
            case "minecraft:smelting", "minecraft:blasting", "minecraft:smoking", "minecraft:campfire_cooking": {
                Ingredient ingredient = Ingredient.fromJson(json.get("ingredient"));
                ItemStack result = resultFromJson(json.get("result"));
                if (ingredient == null || result.isEmpty()) {
                    return null;
                }
                float xp = json.has("experience") ? json.get("experience").getAsFloat() : 0.0F;
                boolean hasTime = json.has("cookingtime");
                int time = hasTime ? json.get("cookingtime").getAsInt() : 0;
                return switch (type) {
                    case "minecraft:smelting" -> new SmeltingRecipe(group, ingredient, result, xp,
                            hasTime ? time : SmeltingRecipe.DEFAULT_COOKING_TIME);
                    case "minecraft:blasting" -> new BlastingRecipe(group, ingredient, result, xp,
                            hasTime ? time : BlastingRecipe.DEFAULT_COOKING_TIME);
                    case "minecraft:smoking" -> new SmokingRecipe(group, ingredient, result, xp,
                            hasTime ? time : SmokingRecipe.DEFAULT_COOKING_TIME);
                    default -> new CampfireCookingRecipe(group, ingredient, result, xp,
                            hasTime ? time : CampfireCookingRecipe.DEFAULT_COOKING_TIME);
                };
            }
            default:
                return null;
        }
    }

    /** {"id": item, "count": n} (or the older {"item": ...} / a bare id string). */
    private static ItemStack resultFromJson(JsonElement json) {
        if (json == null) {
            return ItemStack.EMPTY;
        }
        String idText;
        int count = 1;
        if (json.isJsonPrimitive()) {
            idText = json.getAsString();
        } else {
            JsonObject object = json.getAsJsonObject();
            idText = object.has("id") ? object.get("id").getAsString()
                    : object.has("item") ? object.get("item").getAsString() : "";
            if (object.has("count")) {
                count = object.get("count").getAsInt();
            }
        }
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(id), count);
    }
}
