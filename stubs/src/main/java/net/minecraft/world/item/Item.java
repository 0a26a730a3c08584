// Stand-in for net.minecraft.world.item.Item (Minecraft): an item kind with its default data components and use hooks.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The default components come from {@link Properties}; NeoForge's ModifyDefaultComponentsEvent
 * changes them through {@link #modifyDefaultComponentsFrom}. Eating and other timed uses are not
 * modelled: {@link #use} passes unless a subclass overrides it.
 */
public class Item implements ItemLike {
    /** Block to its item, filled by {@link BlockItem}'s constructor; read by Block.asItem. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;

    private final Map<DataComponentType<?>, Object> components;
    private DataComponentMap componentView;
    private final Item craftingRemainingItem;
    private final FeatureFlagSet requiredFeatures;
    private String descriptionId;

    public Item(Properties properties) {
        // The game builds and checks the components here and throws when an item has damage yet a
        // max stack size above 1; this stub copies them unchecked, so stacksTo after durability
        // passes.
        this.components = new LinkedHashMap<>(properties.components);
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.requiredFeatures = properties.requiredFeatures;
    }

    /** The item placing this block, or air. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        // On a miss this stub first resolves pending block items and looks again; the game only
        // reads its map, which registration has already filled.
        if (item == null && BlockItem.resolvePending()) {
            item = BY_BLOCK.get(block);
        }
        return item == null ? Items.AIR : item;
    }

    /** The default components every stack of this item starts from. */
    public DataComponentMap components() {
        if (componentView == null) {
            DataComponentMap.Builder builder = DataComponentMap.builder();
            for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
                setUnchecked(builder, e.getKey(), e.getValue());
            }
            componentView = builder.build();
        }
        return componentView;
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The default value of one component, or null when the item has none. */
    @SuppressWarnings("unchecked")
    <T> T defaultComponent(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    /** The component types set by default, in the order they were set. */
    java.util.Set<DataComponentType<?>> defaultComponentTypes() {
        return Collections.unmodifiableSet(components.keySet());
    }

    /**
     * Applies a patch to the defaults (NeoForge calls this for ModifyDefaultComponentsEvent):
     * set values replace, removed types are dropped.
     */
    public void modifyDefaultComponentsFrom(net.minecraft.core.component.DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, java.util.Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) {
                components.put(e.getKey(), e.getValue().get());
            } else {
                components.remove(e.getKey());
            }
        }
        componentView = null;
    }

    public int getDefaultMaxStackSize() {
        Object size = components.get(DataComponents.MAX_STACK_SIZE);
        return size instanceof Integer i ? i : 1;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    public boolean isEnabled(FeatureFlagSet enabled) {
        return requiredFeatures.isSubsetOf(enabled);
    }

    /** Right-click on a block with this item. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Right-click in the air with this item. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return false;
    }

    public int getEnchantmentValue() {
        return 0;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    /** NeoForge: what stays in the grid after this stack was used in a craft. */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return !getCraftingRemainingItem(stack).isEmpty();
    }

    /** "item.namespace.path" from the registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            descriptionId = makeDescriptionId("item", BuiltInRegistries.ITEM.getKey(this));
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    static String makeDescriptionId(String kind, ResourceLocation id) {
        return id == null ? kind + ".unregistered_sadface" : kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** What a tooltip may look at: the registries and the tick rate of the level. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
            @Override
            public HolderLookup.Provider registries() {
                return null;
            }

            @Override
            public float tickRate() {
                return 20.0F;
            }
        };

        HolderLookup.Provider registries();

        float tickRate();

        static TooltipContext of(Level level) {
            if (level == null) {
                return EMPTY;
            }
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() {
                    return level.registryAccess();
                }

                @Override
                public float tickRate() {
                    // Fixed at 20 here, where the game reads the level's tick rate manager, so a
                    // changed tick rate would show there.
                    return 20.0F;
                }
            };
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() {
                    return registries;
                }

                @Override
                public float tickRate() {
                    return 20.0F;
                }
            };
        }
    }

    /** Builder of an item's default components. */
    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private Item craftingRemainingItem;
        /**
         * Properties here always gives FeatureFlagSet.of() and has no requiredFeatures setter,
         * where the game starts from the vanilla flag set and lets an item add flags.
         */
        private final FeatureFlagSet requiredFeatures = FeatureFlagSet.of();

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.put(DataComponents.LORE, ItemLore.EMPTY);
            components.put(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            components.put(DataComponents.REPAIR_COST, 0);
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties fireResistant() {
            return component(DataComponents.FIRE_RESISTANT, net.minecraft.util.Unit.INSTANCE);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) {
                components.remove(type);
            } else {
                components.put(type, value);
            }
            return this;
        }
    }
}
