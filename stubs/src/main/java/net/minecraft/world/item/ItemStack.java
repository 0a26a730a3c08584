// Stand-in for net.minecraft.world.item.ItemStack (Minecraft): an item, a count and data components over the item's defaults; NBT round trip.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A stack keeps only what differs from its item's default components (the "patch"): a set value,
 * or the removal of a default. Saving writes {id, count, components} with the patch; values are
 * written by their kind (custom data, lore lines and names as JSON text, numbers, rarity, potion
 * contents); a value of another kind (enchantments, attribute modifiers, food) is kept in memory
 * but not written.
 */
public final class ItemStack {
    /** The empty stack; it never changes. */
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Marks a default component the stack has removed. */
    private static final Object REMOVED = new Object();

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.patch = Collections.emptyMap();
    }

    // ---- item and count ----------------------------------------------------

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) {
            setCount(max);
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Shrinks by the amount unless the entity has infinite materials (creative). */
    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    /** Takes up to amount items off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(item, count, new LinkedHashMap<>(patch));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    /** A copy of this stack as another item, keeping count and components. */
    public ItemStack transmuteCopy(ItemLike newItem, int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(newItem.asItem(), newCount, new LinkedHashMap<>(patch));
    }

    public ItemStack transmuteCopy(ItemLike newItem) {
        return transmuteCopy(newItem, getCount());
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isItemEnabled(FeatureFlagSet enabled) {
        return isEmpty() || getItem().isEnabled(enabled);
    }

    // ---- identity tests ------------------------------------------------------

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(getItemHolder());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    /** Same item and the same components (counts may differ). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return a.patch.equals(b.patch);
    }

    /** Same item, components and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- components ----------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Object value = patch.get(type);
        if (value == REMOVED) {
            return null;
        }
        if (value != null) {
            return (T) value;
        }
        return item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component and returns the previous value; null removes it. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        @SuppressWarnings("unchecked")
        T previous = (T) get((DataComponentType<?>) type);
        if (value == null) {
            remove(type);
            return previous;
        }
        if (item != null && Objects.equals(item.defaultComponent(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return previous;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /** Removes a component and returns what it was. */
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        T previous = get(type);
        if (item != null && item.defaultComponent(type) != null) {
            patch.put(type, REMOVED);
        } else {
            patch.remove(type);
        }
        return previous;
    }

    /** The component types this stack has, defaults included. */
    public java.util.Set<DataComponentType<?>> componentTypes() {
        java.util.Set<DataComponentType<?>> out = new java.util.LinkedHashSet<>();
        if (isEmpty()) {
            return out;
        }
        out.addAll(item.defaultComponentTypes());
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            if (e.getValue() == REMOVED) {
                out.remove(e.getKey());
            } else {
                out.add(e.getKey());
            }
        }
        return out;
    }

    // ---- damage ----------------------------------------------------------------

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        int damage = getOrDefault(DataComponents.DAMAGE, 0);
        return Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Adds damage; the stack breaks (shrinks by one) when it passes its maximum. */
    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        if (entity != null && entity.hasInfiniteMaterials()) {
            return;
        }
        // The game first lets enchantments such as Unbreaking lower the amount, and damages only
        // on the server; here the full amount is added on either side.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            // slot is not used here; the game then tells the entity its equipped item broke, which
            // plays the break sound and particles.
            shrink(1);
        }
    }

    // ---- names, enchantments, extras ---------------------------------------------

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        if (itemName != null) {
            return itemName;
        }
        return getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Rarity getRarity() {
        Rarity rarity = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (!isEnchanted()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : getItem().isFoil(this);
    }

    public boolean hasCraftingRemainingItem() {
        return getItem().hasCraftingRemainingItem(this);
    }

    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        // amount is not used here; the game also adds it to the player's crafted statistic for
        // this item before calling the item.
        getItem().onCraftedBy(this, level, player);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slot, selected);
        }
    }

    public InteractionResult useOn(UseOnContext context) {
        // The game first returns PASS for a player who may not build unless the stack's
        // can_place_on allows the block, and awards the item-used statistic when the result counts
        // as use; here the item's useOn is called directly.
        return getItem().useOn(context);
    }

    /** The name and the item's own tooltip lines (what the game shows under the name). */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new java.util.ArrayList<>();
        // The game also puts a custom name in italics and adds lines for enchantments, attribute
        // modifiers, durability and other components, plus the item id in advanced tooltips; here
        // only the name, the item's own lines and the lore appear.
        lines.add(getHoverName().copy().withStyle(getRarity().color()));
        getItem().appendHoverText(this, context, lines, flag);
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) {
            lines.addAll(lore.lines());
        }
        // NeoForge lets mods add lines here.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    // ---- NBT -------------------------------------------------------------------------

    /** {id, count, components}; the stack must not be empty. */
    public Tag save(HolderLookup.Provider registries) {
        // As in the game, the codec's serialization context comes from the registries: none, no save.
        java.util.Objects.requireNonNull(registries, "registries");
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null) {
                continue;
            }
            if (e.getValue() == REMOVED) {
                components.put("!" + id, new CompoundTag());
                continue;
            }
            CompoundTag encoded = encodeValue(e.getValue());
            if (encoded != null) {
                components.put(id.toString(), encoded);
            }
        }
        if (!components.isEmpty()) {
            tag.put("components", components);
        }
        return tag;
    }

    /** Writes this stack into the given compound (as {@link #save(HolderLookup.Provider)} does). */
    public Tag save(HolderLookup.Provider registries, Tag into) {
        CompoundTag out = (CompoundTag) save(registries);
        if (into instanceof CompoundTag target) {
            for (String key : out.getAllKeys()) {
                target.put(key, out.get(key));
            }
            return target;
        }
        return out;
    }

    /** An empty compound for the empty stack, otherwise {@link #save(HolderLookup.Provider)}. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    /** Reads a stack written by save; empty when the tag names no known item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // The game's codec rejects a count outside 1 to 99; here any count is taken, and a count
        // of 0 or less gives an empty result through the isEmpty check below.
        int count = compound.contains("count") ? compound.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag components = compound.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            if (typeId == null || !BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(typeId)) {
                continue;
            }
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (removed) {
                stack.remove(type);
                continue;
            }
            Object value = decodeValue(components.getCompound(key));
            if (value != null) {
                // The value goes straight into the patch rather than through set, so a value equal
                // to the item's default stays in the patch; the game drops such values when it
                // reads a stack.
                stack.patch.put(type, value);
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    /** {kind, value} for the value kinds a stack can write; null for other kinds. */
    private static CompoundTag encodeValue(Object value) {
        CompoundTag out = new CompoundTag();
        if (value instanceof CustomData data) {
            out.putString("kind", "custom_data");
            out.put("value", data.copyTag());
        } else if (value instanceof ItemLore lore) {
            ListTag lines = new ListTag();
            for (Component line : lore.lines()) {
                lines.add(StringTag.valueOf(Component.Serializer.toJson(line, null)));
            }
            out.putString("kind", "lore");
            out.put("value", lines);
        } else if (value instanceof Component text) {
            out.putString("kind", "text");
            out.putString("value", Component.Serializer.toJson(text, null));
        } else if (value instanceof Integer i) {
            out.putString("kind", "int");
            out.putInt("value", i);
        } else if (value instanceof Long l) {
            out.putString("kind", "long");
            out.putLong("value", l);
        } else if (value instanceof Double d) {
            out.putString("kind", "double");
            out.putDouble("value", d);
        } else if (value instanceof Float f) {
            out.putString("kind", "float");
            out.putFloat("value", f);
        } else if (value instanceof Boolean b) {
            out.putString("kind", "bool");
            out.putBoolean("value", b);
        } else if (value instanceof String s) {
            out.putString("kind", "string");
            out.putString("value", s);
        } else if (value instanceof Rarity r) {
            out.putString("kind", "rarity");
            out.putString("value", r.getSerializedName());
        } else if (value instanceof PotionContents contents) {
            out.putString("kind", "potion");
            out.put("value", contents.save());
        } else if (value instanceof net.minecraft.util.Unit) {
            out.putString("kind", "unit");
        } else {
            return null;
        }
        return out;
    }

    private static Object decodeValue(CompoundTag tag) {
        return switch (tag.getString("kind")) {
            case "custom_data" -> CustomData.of(tag.getCompound("value"));
            case "lore" -> {
                ListTag lines = tag.getList("value", Tag.TAG_STRING);
                List<Component> out = new java.util.ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    out.add(Component.Serializer.fromJson(lines.getString(i), null));
                }
                yield new ItemLore(out);
            }
            case "text" -> Component.Serializer.fromJson(tag.getString("value"), null);
            case "int" -> tag.getInt("value");
            case "long" -> tag.getLong("value");
            case "double" -> tag.getDouble("value");
            case "float" -> tag.getFloat("value");
            case "bool" -> tag.getBoolean("value");
            case "string" -> tag.getString("value");
            case "rarity" -> Rarity.byName(tag.getString("value"));
            case "potion" -> PotionContents.load(tag.getCompound("value"));
            case "unit" -> net.minecraft.util.Unit.INSTANCE;
            default -> null;
        };
    }
}
