package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Dishes;
import com.evsalia.tensuranations.data.StationStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Kitchen station logic: brewing potions from stored ingredients, cooking Dishes from the
 * configured recipe types, and cooking a requested Dish on order.
 */
final class KitchenRecipes {
    private KitchenRecipes() {}

    static final int BREW_COST = 2;   // one brewing step
    static final int DISH_COST = 3;   // one dish

    /**
     * cost is the budget spent; full is true once the outbox refused a result, which tells the
     * caller to stop.
     */
    record Used(int cost, boolean full) {}

    /**
     * Budget units: each bottle filled with water costs 1, each brewing step costs BREW_COST. Tank
     * ingredients are used before inbox ones.
     */
    static Used brew(ServerLevel level, StationStorage src, StationStorage aux, StationStorage out, int budget) {
        PotionBrewing brewing = level.potionBrewing();
        int used = 0;
        boolean full = false;

        // needByType: brewing ingredients stored in the tank and the inbox.
        // readyWaters: potions in the tank that can already be brewed.
        int needByType = 0;
        for (StationStorage.Slot s : src.slots) if (s.count > 0 && brewing.isIngredient(s.item)) needByType += s.count;
        for (StationStorage.Slot s : aux.slots) if (s.count > 0 && brewing.isIngredient(s.item)) needByType += s.count;
        int readyWaters = 0;
        for (StationStorage.Slot s : src.slots) if (s.count > 0 && s.item.is(Items.POTION) && brewing.isInput(s.item)) readyWaters += s.count;

        // Stage 1: glass bottle → water potion, only as many as the stored ingredients need.
        for (int i = 0; i < src.slots.size() && budget - used > 0 && readyWaters < needByType; i++) {
            StationStorage.Slot s = src.slots.get(i);
            if (s.count <= 0 || !s.item.is(Items.GLASS_BOTTLE)) continue;
            // Capped by the bottles in this slot, the shortfall and the remaining budget. With 5
            // bottles, needByType 3, readyWaters 1 and budget 10, n is 2.
            int n = Math.min(Math.min(s.count, needByType - readyWaters), budget - used);
            if (n <= 0) continue;
            src.take(i, n, false);
            ItemStack waters = PotionContents.createItemStack(Items.POTION, Potions.WATER);
            waters.setCount(n);
            ItemStack rem = src.add(waters);
            // Waters the tank cannot hold go back as bottles. The budget is still charged for all
            // n, but only stored waters count as ready.
            if (!rem.isEmpty()) src.add(new ItemStack(Items.GLASS_BOTTLE, rem.getCount()));
            used += n;
            readyWaters += n - rem.getCount();
        }

        // Stage 2: a potion from the tank + an ingredient from the tank or inbox → the brewed potion,
        // placed in the outbox. Both inputs are consumed.
        outer:
        for (StationStorage from : List.of(src, aux)) {
            for (int mi = 0; mi < from.slots.size() && budget - used >= BREW_COST && !full; mi++) {
                StationStorage.Slot ing = from.slots.get(mi);
                if (ing.count <= 0 || !brewing.isIngredient(ing.item)) continue;
                for (int wi = 0; wi < src.slots.size() && budget - used >= BREW_COST && !full; wi++) {
                    StationStorage.Slot w = src.slots.get(wi);
                    // Repeats on the same pair of slots until one side runs out, the budget drops
                    // below one step, or the mix no longer applies.
                    while (w.count > 0 && ing.count > 0 && budget - used >= BREW_COST && brewing.hasMix(w.item, ing.item)) {
                        ItemStack result = brewing.mix(ing.item, w.item);
                        if (result.isEmpty()) break;
                        // The result goes in before the inputs are taken, so a full outbox leaves
                        // both inputs stored and ends the whole stage.
                        if (!out.add(result.copy()).isEmpty()) { full = true; break outer; }
                        src.take(wi, 1, false);
                        from.take(mi, 1, false);
                        used += BREW_COST;
                    }
                }
            }
        }
        return new Used(used, full);
    }

    /** The active dish pool — every recipe of the configured types. */
    static Dishes.Pool pool(ServerLevel level) {
        return Dishes.get(level.getServer().getRecipeManager(), level.registryAccess(),
                new ArrayList<>(Config.KITCHEN_RECIPE_TYPES.get()));
    }

    /** Repeatedly cooks the first Dish in the pool that the stored ingredients afford, while the budget allows. */
    static Used cook(ServerLevel level, StationStorage src, StationStorage out, int budget) {
        List<Dishes.Dish> dishes = pool(level).dishes;
        int used = 0;
        boolean full = false;
        // Each round rescans the pool from the start, so the earliest affordable dish is always
        // cooked first.
        while (budget - used >= DISH_COST && !full) {
            int[] match = null;
            Dishes.Dish done = null;
            for (Dishes.Dish d : dishes) {
                int[] slots = match(src, d.ingredients());
                if (slots != null) { match = slots; done = d; break; }
            }
            if (done == null) break;
            // The result is added before any ingredient is taken, so a full outbox leaves the
            // ingredients untouched.
            if (!out.add(done.result().copy()).isEmpty()) { full = true; break; }
            for (int s : match) {
                ItemStack taken = src.take(s, 1, false);
                if (!taken.isEmpty() && taken.hasCraftingRemainingItem()) {
                    ItemStack rem = taken.getCraftingRemainingItem();
                    // A refused remainder only sets full. The dish is already cooked, so the loop
                    // ends after this round.
                    if (!rem.isEmpty() && !out.add(rem).isEmpty()) full = true;
                }
            }
            used += DISH_COST;
        }
        return new Used(used, full);
    }

    // ---- order cooking -----------------------------------------------------------------------------

    /** Virtual inventory for planning: the real stacks, plus stacks created by crafting intermediates. */
    private static final class Sim {
        /**
         * Indices below real mirror the storage slots. Indices at or above it are stacks made by
         * planned crafts.
         */
        final int real;
        final List<ItemStack> items = new ArrayList<>();
        final List<Integer> cnt = new ArrayList<>();
        /**
         * Units consumed from each real slot. Only these are taken from storage when a plan is
         * committed.
         */
        int[] used;
        /**
         * A search-step cap shared by the whole recursion. Each obtain call spends one, including
         * calls in discarded trials.
         */
        int budget = 4000;
        Sim(StationStorage src) {
            real = src.slots.size();
            for (StationStorage.Slot s : src.slots) { items.add(s.item); cnt.add(s.count); }
            used = new int[real];
        }
        Sim(Sim o) {
            // used is cloned, so a trial cannot change its parent's counts until assign copies it
            // back.
            real = o.real; items.addAll(o.items); cnt.addAll(o.cnt); used = o.used.clone(); budget = o.budget;
        }
        void assign(Sim o) { items.clear(); items.addAll(o.items); cnt.clear(); cnt.addAll(o.cnt); used = o.used; budget = o.budget; }
    }

    /**
     * Obtains one matching item for an ingredient slot — from the simulated stock, or, failing that, by
     * planning a Dish whose result the slot accepts, up to three levels deep. A nested Dish is only
     * committed if all of its own ingredients can be obtained. Each committed craft is counted in
     * {@code crafted[0]}.
     */
    private static boolean obtain(Ingredient slot, Sim s, int depth, int[] crafted, Dishes.Pool pool) {
        // Spent before anything else, so an exhausted budget fails every later lookup.
        if (--s.budget < 0) return false;
        for (int i = 0; i < s.items.size(); i++) {
            if (s.cnt.get(i) > 0 && !s.items.get(i).isEmpty() && slot.test(s.items.get(i))) {
                s.cnt.set(i, s.cnt.get(i) - 1);
                // Crafted stacks are not in storage, so they are not tracked in used.
                if (i < s.real) s.used[i]++;
                return true;
            }
        }
        // Top-level slots use depth 0, so nested crafting reaches at most three levels.
        if (depth >= 3) return false; // max nesting depth
        Set<Item> seen = new HashSet<>();
        int items = 0;
        for (ItemStack st : slot.getItems()) {
            // Counts every listed stack, duplicates included. Only the first 24 are examined.
            if (++items > 24) break; // look at no more than 24 variants per slot
            // Several variants can share an item. Each item's dishes are searched once.
            if (!seen.add(st.getItem())) continue;
            for (Dishes.Dish d : pool.byResult.getOrDefault(st.getItem(), List.of())) {
                // The dish's own result must still satisfy the slot, not just share its item.
                if (!slot.test(d.result())) continue;
                Sim trial = new Sim(s);
                boolean sub = true;
                for (Ingredient ing : d.ingredients()) {
                    if (!obtain(ing, trial, depth + 1, crafted, pool)) { sub = false; break; }
                }
                if (sub) {
                    // One unit fills this slot and the rest becomes a new simulated stack. A
                    // result of 4 adds a stack of 3.
                    if (d.result().getCount() > 1) {
                        trial.items.add(d.result().copyWithCount(1));
                        trial.cnt.add(d.result().getCount() - 1);
                    }
                    s.assign(trial);
                    crafted[0]++;
                    return true;
                }
                s.budget = trial.budget; // keep the spent budget, discard the uncommitted trial
            }
        }
        return false;
    }

    /** Cooks as many of the Dishes producing {@code itemId} as the stored ingredients (and outbox room) allow. */
    static Used cookTarget(ServerLevel level, StationStorage src, StationStorage out, int budget, String itemId) {
        Dishes.Pool pool = pool(level);
        // An unknown id resolves to the registry's default item, air. A malformed id throws.
        Item target = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        List<Dishes.Dish> candidates = new ArrayList<>();
        for (Dishes.Dish d : pool.byResult.getOrDefault(target, List.of())) {
            if (d.selectable()) candidates.add(d);
        }
        int used = 0;
        boolean full = false;
        // Each round plans from the current storage with a fresh Sim and cooks at most one dish.
        while (!candidates.isEmpty() && !full) {
            boolean crafted = false;
            for (Dishes.Dish d : candidates) {
                Sim sim = new Sim(src);
                int[] crafts = {0};
                boolean ok = true;
                for (Ingredient ing : d.ingredients()) {
                    if (!obtain(ing, sim, 0, crafts, pool)) { ok = false; break; }
                }
                if (!ok) continue;
                // One DISH_COST plus 1 per committed intermediate craft. With two intermediates
                // the cost is 5.
                int cost = DISH_COST + crafts[0];
                // Stops outright at the first plan that overruns the budget. Cheaper candidates
                // later in the list are not tried.
                if (used + cost > budget) return new Used(used, full);
                // Checks for outbox room before any stored item is taken. The dish goes in first,
                // as in cook(), so no remainder takes its room.
                if (!out.add(d.result().copy(), true).isEmpty()) { full = true; break; }
                out.add(d.result().copy());           // the requested dish, in the outbox
                // commit real-stored consumption
                for (int i = 0; i < sim.real; i++) {
                    int toTake = sim.used[i];
                    while (toTake > 0) {
                        // A take can return fewer than asked, so it repeats until the planned
                        // count is taken or the slot is empty.
                        ItemStack t = src.take(i, toTake, false);
                        if (t.isEmpty()) break;
                        toTake -= t.getCount();
                        if (t.hasCraftingRemainingItem()) {
                            ItemStack left = t.getCraftingRemainingItem();
                            // As in cook(), a refused remainder only sets full.
                            for (int k = 0; k < t.getCount() && !left.isEmpty(); k++) {
                                if (!out.add(left.copy()).isEmpty()) full = true;
                            }
                        }
                    }
                }
                // Crafted surplus goes back to the tank. Whatever the tank refuses goes to the
                // outbox.
                for (int i = sim.real; i < sim.items.size(); i++) { // crafted leftovers → the tank
                    int c = sim.cnt.get(i);
                    if (c > 0) {
                        ItemStack rem = src.add(sim.items.get(i).copyWithCount(c));
                        if (!rem.isEmpty()) out.add(rem);
                    }
                }
                used += cost;
                crafted = true;
                break;
            }
            if (!crafted) break;
        }
        return new Used(used, full);
    }

    /**
     * First-fit ingredient match: a real stored slot for each ingredient, no stack over-committed.
     * Returns {@code null} if some ingredient has no matching slot.
     */
    private static int[] match(StationStorage src, List<Ingredient> ings) {
        // Greedy first fit with no backtracking. A slot may be listed several times, but never for
        // more units than it holds.
        int n = src.slots.size();
        int[] remaining = new int[n];
        for (int i = 0; i < n; i++) remaining[i] = src.slots.get(i).count;
        int[] res = new int[ings.size()];
        for (int i = 0; i < ings.size(); i++) {
            int fit = -1;
            for (int s = 0; s < n; s++) {
                if (remaining[s] > 0 && ings.get(i).test(src.slots.get(s).item)) { fit = s; break; }
            }
            if (fit < 0) return null;
            remaining[fit]--;
            res[i] = fit;
        }
        return res;
    }
}
