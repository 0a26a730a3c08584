// Stand-in for net.minecraft.world.item.crafting.Ingredient (Minecraft): what a recipe slot accepts (items and item tags).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A stack passes when its item is one of the listed items or carries one of the listed tags. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<Value> values;
    private ItemStack[] itemStacks;

    private Ingredient(List<Value> values) {
        this.values = List.copyOf(values);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<Value> values = new ArrayList<>();
        stacks.filter(s -> !s.isEmpty()).forEach(s -> values.add(new ItemValue(s)));
        return values.isEmpty() ? EMPTY : new Ingredient(values);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(new TagValue(tag)));
    }

    /**
     * Reads {"item": id}, {"tag": id} or an array of those; null when the json is some other
     * ingredient kind or names an unknown item.
     */
    public static Ingredient fromJson(JsonElement json) {
        List<Value> values = new ArrayList<>();
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (JsonElement element : array) {
                Value value = valueFromJson(element);
                if (value == null) {
                    return null;
                }
                values.add(value);
            }
        } else {
            Value value = valueFromJson(json);
            if (value == null) {
                return null;
            }
            values.add(value);
        }
        // An empty array gives EMPTY here, while Minecraft's recipe codecs reject an empty
        // ingredient list.
        return values.isEmpty() ? EMPTY : new Ingredient(values);
    }

    private static Value valueFromJson(JsonElement element) {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("item")) {
            ResourceLocation id = ResourceLocation.tryParse(object.get("item").getAsString());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return null;
            }
            return new ItemValue(new ItemStack(BuiltInRegistries.ITEM.get(id)));
        }
        if (object.has("tag")) {
            ResourceLocation id = ResourceLocation.tryParse(object.get("tag").getAsString());
            return id == null ? null : new TagValue(TagKey.create(Registries.ITEM, id));
        }
        return null;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        for (Value value : values) {
            if (value.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /** One stack per matching item (tags expanded over the item registry). */
    public ItemStack[] getItems() {
        // Stacks are de-duplicated by item, so an item listed twice, or reached through both an
        // item and a tag, yields one stack here. Minecraft applies distinct() to the stacks, and
        // ItemStack has no equals, so such an item appears more than once there.
        if (itemStacks == null) {
            Map<Item, ItemStack> out = new LinkedHashMap<>();
            for (Value value : values) {
                for (ItemStack stack : value.getItems()) {
                    out.putIfAbsent(stack.getItem(), stack);
                }
            }
            itemStacks = out.values().toArray(new ItemStack[0]);
        }
        return itemStacks;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean hasNoItems() {
        return getItems().length == 0;
    }

    public List<Value> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Ingredient" + values;
    }

    public interface Value {
        List<ItemStack> getItems();

        boolean test(ItemStack stack);
    }

    public record ItemValue(ItemStack item) implements Value {
        @Override
        public List<ItemStack> getItems() {
            return List.of(item);
        }

        @Override
        public boolean test(ItemStack stack) {
            return stack.is(item.getItem());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemValue other && other.item.getItem() == item.getItem()
                    && other.item.getCount() == item.getCount();
        }

        @Override
        public int hashCode() {
            return item.getItem().hashCode();
        }

        @Override
        public String toString() {
            return item.getItem().toString();
        }
    }

    public record TagValue(TagKey<Item> tag) implements Value {
        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> out = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                ItemStack stack = new ItemStack(item);
                if (!stack.isEmpty() && stack.is(tag)) {
                    out.add(stack);
                }
            }
            return out;
        }

        @Override
        public boolean test(ItemStack stack) {
            return !stack.isEmpty() && stack.is(tag);
        }

        @Override
        public String toString() {
            return "#" + tag.location();
        }
    }
}
