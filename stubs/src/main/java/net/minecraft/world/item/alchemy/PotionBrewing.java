// Stand-in for net.minecraft.world.item.alchemy.PotionBrewing (Minecraft): the brewing stand's mix table (potion + ingredient → potion).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * {@link #bootstrap} builds the vanilla table: the base potions (awkward, mundane, thick), the
 * effect potions from awkward, the corrupted ones (fermented spider eye) and the bottle changes
 * (gunpowder → splash, dragon's breath → lingering). Extended and strong variants are left out.
 */
public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing(List.of(), List.of(), List.of());

    private final List<Ingredient> containers;
    private final List<Mix<Potion>> potionMixes;
    private final List<Mix<Item>> containerMixes;

    PotionBrewing(List<Ingredient> containers, List<Mix<Potion>> potionMixes, List<Mix<Item>> containerMixes) {
        this.containers = containers;
        this.potionMixes = potionMixes;
        this.containerMixes = containerMixes;
    }

    /** True for the bottles a brewing stand takes (potion, splash potion, lingering potion). */
    public boolean isInput(ItemStack stack) {
        return isContainer(stack);
    }

    private boolean isContainer(ItemStack stack) {
        for (Ingredient container : containers) {
            if (container.test(stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean isIngredient(ItemStack stack) {
        return isContainerIngredient(stack) || isPotionIngredient(stack);
    }

    public boolean isContainerIngredient(ItemStack stack) {
        for (Mix<Item> mix : containerMixes) {
            if (mix.ingredient().test(stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPotionIngredient(ItemStack stack) {
        for (Mix<Potion> mix : potionMixes) {
            if (mix.ingredient().test(stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBrewablePotion(Holder<Potion> potion) {
        for (Mix<Potion> mix : potionMixes) {
            if (mix.to().value() == potion.value()) {
                return true;
            }
        }
        return false;
    }

    /** True when the reagent turns the input bottle into something else. */
    public boolean hasMix(ItemStack input, ItemStack reagent) {
        return isContainer(input) && (hasContainerMix(input, reagent) || hasPotionMix(input, reagent));
    }

    public boolean hasContainerMix(ItemStack input, ItemStack reagent) {
        for (Mix<Item> mix : containerMixes) {
            if (input.getItem() == mix.from().value() && mix.ingredient().test(reagent)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPotionMix(ItemStack input, ItemStack reagent) {
        Optional<Holder<Potion>> potion = input.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion();
        if (potion.isEmpty()) {
            return false;
        }
        for (Mix<Potion> mix : potionMixes) {
            if (mix.from().value() == potion.get().value() && mix.ingredient().test(reagent)) {
                return true;
            }
        }
        return false;
    }

    /** The brewed result of reagent + potion bottle; the bottle itself when no mix applies. */
    public ItemStack mix(ItemStack reagent, ItemStack potion) {
        if (potion.isEmpty()) {
            return potion;
        }
        Optional<Holder<Potion>> contents = potion.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion();
        if (contents.isEmpty()) {
            return potion;
        }
        for (Mix<Item> mix : containerMixes) {
            if (potion.getItem() == mix.from().value() && mix.ingredient().test(reagent)) {
                return PotionContents.createItemStack(mix.to().value(), contents.get());
            }
        }
        for (Mix<Potion> mix : potionMixes) {
            if (mix.from().value() == contents.get().value() && mix.ingredient().test(reagent)) {
                return PotionContents.createItemStack(potion.getItem(), mix.to());
            }
        }
        return potion;
    }

    public static PotionBrewing bootstrap(FeatureFlagSet enabledFeatures) {
        Builder builder = new Builder(enabledFeatures);
        addVanillaMixes(builder);
        return builder.build();
    }

    public static void addVanillaMixes(Builder builder) {
        builder.addContainer(Items.POTION);
        builder.addContainer(Items.SPLASH_POTION);
        builder.addContainer(Items.LINGERING_POTION);
        builder.addContainerRecipe(Items.POTION, Items.GUNPOWDER, Items.SPLASH_POTION);
        builder.addContainerRecipe(Items.SPLASH_POTION, Items.DRAGON_BREATH, Items.LINGERING_POTION);
        builder.addMix(Potions.WATER, Items.GLOWSTONE_DUST, Potions.THICK);
        builder.addMix(Potions.WATER, Items.REDSTONE, Potions.MUNDANE);
        builder.addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD);
        builder.addStartMix(Items.GOLDEN_CARROT, Potions.NIGHT_VISION);
        builder.addMix(Potions.NIGHT_VISION, Items.FERMENTED_SPIDER_EYE, Potions.INVISIBILITY);
        builder.addStartMix(Items.MAGMA_CREAM, Potions.FIRE_RESISTANCE);
        builder.addStartMix(Items.RABBIT_FOOT, Potions.LEAPING);
        builder.addMix(Potions.LEAPING, Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS);
        builder.addMix(Potions.SWIFTNESS, Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS);
        builder.addStartMix(Items.SUGAR, Potions.SWIFTNESS);
        builder.addStartMix(Items.PUFFERFISH, Potions.WATER_BREATHING);
        builder.addStartMix(Items.GLISTERING_MELON_SLICE, Potions.HEALING);
        builder.addMix(Potions.HEALING, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        builder.addMix(Potions.POISON, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        builder.addStartMix(Items.SPIDER_EYE, Potions.POISON);
        builder.addStartMix(Items.GHAST_TEAR, Potions.REGENERATION);
        builder.addStartMix(Items.BLAZE_POWDER, Potions.STRENGTH);
        builder.addMix(Potions.WATER, Items.FERMENTED_SPIDER_EYE, Potions.WEAKNESS);
        // Minecraft's table also brews turtle master from a turtle helmet; this table has no such
        // entry.
        builder.addStartMix(Items.PHANTOM_MEMBRANE, Potions.SLOW_FALLING);
    }

    /** One entry of the table: from + ingredient → to. */
    record Mix<T>(Holder<T> from, Ingredient ingredient, Holder<T> to) {
    }

    public static class Builder {
        private final List<Ingredient> containers = new ArrayList<>();
        private final List<Mix<Potion>> potionMixes = new ArrayList<>();
        private final List<Mix<Item>> containerMixes = new ArrayList<>();
        private final FeatureFlagSet enabled;

        public Builder(FeatureFlagSet enabled) {
            this.enabled = enabled;
        }

        public void addContainer(Item item) {
            if (item.isEnabled(enabled)) {
                containers.add(Ingredient.of(item));
            }
        }

        public void addContainerRecipe(Item from, Item ingredient, Item to) {
            if (from.isEnabled(enabled) && ingredient.isEnabled(enabled) && to.isEnabled(enabled)) {
                containerMixes.add(new Mix<>(Holder.direct(from), Ingredient.of(ingredient), Holder.direct(to)));
            }
        }

        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            if (ingredient.isEnabled(enabled)) {
                potionMixes.add(new Mix<>(from, Ingredient.of(ingredient), to));
            }
        }

        /** The awkward potion plus the ingredient gives the potion (and water plus it gives mundane). */
        public void addStartMix(Item ingredient, Holder<Potion> potion) {
            addMix(Potions.WATER, ingredient, Potions.MUNDANE);
            addMix(Potions.AWKWARD, ingredient, potion);
        }

        public PotionBrewing build() {
            return new PotionBrewing(List.copyOf(containers), List.copyOf(potionMixes), List.copyOf(containerMixes));
        }
    }
}
