/*
 * Builds and caches a pool of usable recipes for one recipe manager. Crafting, smoking and
 * campfire recipes are always scanned, plus any recipe type whose registry key is in the selected
 * set. get walks every recipe once and drops those with an empty result or with no non-empty
 * ingredients. It files each remaining recipe into all, into dishes when it counts as a dish, and
 * into byResult under its result item. selectable then reads a finished pool to list one stack per
 * selectable result item, and idOf turns a stack into its item registry key.
 */
package com.evsalia.tensuranations.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * Crafting, smoking, campfire and selected-type recipes, cached per RecipeManager and
 * rebuilt when the set of selected recipe types changes.
 */
public final class Dishes {
    private Dishes() {}

    /** One usable recipe: its non-empty ingredients and a copy of its result. */
    public record Dish(ResourceLocation id, List<Ingredient> ingredients,
                       ItemStack result, boolean dish, boolean selectable) {}

    /**
     * Filled once by get and then handed out from the cache, so a change one caller makes to these
     * lists is seen by every later caller that hits the cache; types holds the selection the pool
     * was built for.
     */
    public static final class Pool {
        public final List<Dish> all = new ArrayList<>();
        public final List<Dish> dishes = new ArrayList<>();
        /** result item -> recipes producing it. */
        public final Map<Item, List<Dish>> byResult = new HashMap<>();
        public Set<String> types;
    }

    /**
     * Weak keys let a pool be dropped once its recipe manager is no longer referenced elsewhere;
     * there is one pool per manager, replaced whenever the selection changes.
     */
    private static final Map<RecipeManager, Pool> CACHE = new WeakHashMap<>();

    /**
     * Synchronized because the cache map is not thread-safe. The selection is copied into a set,
     * so order and duplicates don't matter: selecting [a, b, a] and later [b, a] reuses the same
     * pool.
     */
    public static synchronized Pool get(RecipeManager recipes, RegistryAccess access, Collection<String> selected) {
        Set<String> typeKey = new HashSet<>(selected);
        Pool cached = CACHE.get(recipes);
        if (cached != null && cached.types.equals(typeKey)) return cached;
        Pool pool = new Pool();
        pool.types = typeKey;
        for (RecipeHolder<?> holder : recipes.getRecipes()) {
            Recipe<?> recipe = holder.value();
            // The registry key as text, for example "minecraft:smoking"; String.valueOf turns a
            // missing key into "null" rather than throwing.
            String type = String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()));
            boolean crafting = type.equals("minecraft:crafting");
            boolean smoking = type.equals("minecraft:smoking") || type.equals("minecraft:campfire_cooking");
            if (!crafting && !smoking && !typeKey.contains(type))
                continue;
            ItemStack result = recipe.getResultItem(access);
            if (result.isEmpty())
                continue;
            List<Ingredient> ings = new ArrayList<>();
            for (Ingredient ing : recipe.getIngredients())
                if (!ing.isEmpty())
                    ings.add(ing);
            if (ings.isEmpty())
                continue;
            // Only selected types make dishes; among crafting recipes, vanilla ones and
            // non-food results don't count. Smoking results are always selectable.
            boolean isDish; boolean selectable;
            // Trace: a non-vanilla crafting recipe with a food result, with crafting selected, is
            // both a dish and selectable; the same recipe unselected stays in all and byResult but
            // is neither. A selected campfire recipe is a dish; an unselected one is neither.
            if (typeKey.contains(type)) {
                boolean vanilla = holder.id().getNamespace().equals("minecraft");
                isDish = type.equals("minecraft:crafting")
                        ? !vanilla && result.get(DataComponents.FOOD) != null
                        : true;
                selectable = isDish || type.equals("minecraft:smoking");
            } else {
                isDish = false;
                selectable = type.equals("minecraft:smoking");
            }
            // The result is copied so later changes to the recipe's own stack don't reach the
            // pool.
            Dish d = new Dish(holder.id(), ings, result.copy(), isDish, selectable);
            pool.all.add(d);
            if (isDish) pool.dishes.add(d);
            // One result item can map to several recipes, kept in scan order.
            pool.byResult.computeIfAbsent(result.getItem(), k -> new ArrayList<>()).add(d);
        }

        CACHE.put(recipes, pool);
        return pool;
    }

    /** Selectable recipe-result items, deduped by item, sorted by name. */
    public static List<ItemStack> selectable(Pool pool) {
        List<ItemStack> out = new ArrayList<>();
        // Keyed by item, so the first selectable recipe in pool.all decides which stack,
        // components included, is kept for that item; its count is forced to 1.
        Set<Object> seen = new HashSet<>();
        for (Dish d : pool.all)
            if (d.selectable() && seen.add(d.result().getItem()))
                out.add(d.result().copyWithCount(1));
        // Case-insensitive order by the display name's text.
        out.sort((a, b) -> a.getHoverName().getString().compareToIgnoreCase(b.getHoverName().getString()));
        return out;
    }

    public static ResourceLocation idOf(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }
}
