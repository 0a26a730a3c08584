package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.server.SeasonService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The market price table.
 *
 * <p>Prices load from {@code data/<ns>/market/*.json} and reload with
 * {@code /reload}. A file may hold {@code "items"}, {@code "sell_only"},
 * {@code "tags"} and {@code "tags_sell_only"} maps of id to price, plus a
 * {@code "categories"} map of item id to trader tab.
 *
 * <p>Every item drifts up or down each day by up to the configured swing,
 * deterministic per day from the clock, and rolls daily for stock.
 */
public final class Market extends SimplePreparableReloadListener<Market.Table> {
    public static final Market INSTANCE = new Market();

    /** {@code buy} is false for sell-only goods. */
    public record Price(long value, boolean buy) {}

    public record Table(Map<ResourceLocation, Price> items, Map<ResourceLocation, Price> tags,
                        Map<ResourceLocation, String> cats) {}

    /** Trader tabs, in display order. */
    public static final List<String> CATEGORIES = List.of(
            "crops", "ore", "metals", "gems", "drops", "fish", "food", "rare");

    private static Map<Item, Price> items = Map.of();
    private static Map<TagKey<Item>, Price> tags = Map.of();
    private static Map<ResourceLocation, String> cats = Map.of();
    private static List<Item> buyable;

    private Market() {
    }

    @Override
    protected Table prepare(ResourceManager resources, ProfilerFiller profiler) {
        Map<ResourceLocation, Price> items = new HashMap<>();
        Map<ResourceLocation, Price> tags = new HashMap<>();
        Map<ResourceLocation, String> cats = new HashMap<>();
        // Files merge into one map. A later file overwrites an earlier one's entry for the same
        // id. Within a file, sell_only is read after items, so it wins for a shared id.
        resources.listResources("market", location -> location.getPath().endsWith(".json"))
                .forEach((file, resource) -> {
                    try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        read(json, "items", true, items);
                        read(json, "sell_only", false, items);
                        read(json, "tags", true, tags);
                        read(json, "tags_sell_only", false, tags);
                        if (json.has("categories")) {
                            for (var entry : json.getAsJsonObject("categories").entrySet()) {
                                ResourceLocation item = ResourceLocation.tryParse(entry.getKey());
                                if (item != null) cats.put(item, entry.getValue().getAsString());
                            }
                        }
                    } catch (Exception e) {
                        // One bad file should cost one file's prices, not
                        // the whole roster.
                        LogUtils.getLogger().warn("Bad market file {}", file, e);
                    }
                });
        return new Table(items, tags, cats);
    }

    private static void read(JsonObject json, String key, boolean buy,
                             Map<ResourceLocation, Price> into) {
        if (!json.has(key)) return;
        for (var entry : json.getAsJsonObject(key).entrySet()) {
            ResourceLocation location = ResourceLocation.tryParse(entry.getKey());
            // A non-numeric price throws, and the catch in prepare drops the rest of that file.
            long value = entry.getValue().getAsLong();
            // Zero or negative prices are skipped.
            if (location != null && value > 0) into.put(location, new Price(value, buy));
        }
    }

    @Override
    protected void apply(Table table, ResourceManager resources, ProfilerFiller profiler) {
        // Ids with no registered item are dropped silently. Tag ids are kept as written, since a
        // tag's members are looked up only when it is used.
        Map<Item, Price> items = new HashMap<>();
        for (var entry : table.items().entrySet()) {
            BuiltInRegistries.ITEM.getOptional(entry.getKey())
                    .ifPresent(item -> items.put(item, entry.getValue()));
        }
        Map<TagKey<Item>, Price> tags = new HashMap<>();
        for (var entry : table.tags().entrySet()) {
            tags.put(TagKey.create(Registries.ITEM, entry.getKey()), entry.getValue());
        }
        Market.cats = Map.copyOf(table.cats());
        Market.items = items;
        Market.tags = tags;
        // Clearing the cache makes the buy roster rebuild from the new prices on its next call.
        buyable = null;
    }

    /** Null when the item has no price; air never does. */
    public static Price priceOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Price price = items.get(stack.getItem());
        if (price != null) return price;
        // When an item sits in several priced tags, the price it gets follows the map's iteration
        // order.
        for (var entry : tags.entrySet()) {
            if (stack.is(entry.getKey())) return entry.getValue();
        }
        // Food with no price of its own falls back to a sell-only price
        // derived from its nutrition and saturation.
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            // Example: nutrition 4 and saturation 2.4 give round(8 + 4.8) = 13. Nutrition 1 and
            // saturation 0.2 give round(2.4) = 2, which is also the floor.
            return new Price(Math.max(2, Math.round(food.nutrition() * 2f + food.saturation() * 2f)), false);
        }
        return null;
    }

    /** The trader tab that shelves it, or {@code ""} when it has none. Unlisted food goes to "food". */
    public static String categoryOf(ItemStack stack) {
        // The category map is keyed by item id, so items priced only through a tag still need
        // their own id listed here.
        String stamped = cats.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (stamped != null) return stamped;
        return stack.get(DataComponents.FOOD) != null ? "food" : "";
    }

    // === Daily trends and stock =================================

    public static long day() {
        // Whole days since the Unix epoch in UTC, so the day turns at UTC midnight whatever the
        // server's zone.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /** A cheap avalanche hash of key, day and salt. */
    private static long mix(String key, long day, long salt) {
        // The int hash is widened to long first. Different salts give separate rolls for the same
        // item and day.
        long v = key.hashCode() * 0x9e3779b97f4a7c15L + day * 0xc2b2ae3d27d4eb4fL + salt * 0x165667b19e3779f9L;
        v = (v ^ (v >>> 29)) * 0xbf58476d1ce4e5b9L;
        return v ^ (v >>> 32);
    }

    /**
     * The item's drift for the current day, around 1.0 and within the
     * configured swing percent either way, scaled by the season's
     * "marketSwing" multiplier. The seed is the item id plus the day
     * number alone, so it survives restarts.
     */
    public static double dailyFactor(Item item) {
        double pct = Config.MARKET_SWING_PERCENT.get() / 100.0 * SeasonService.mult("marketSwing");
        long h = mix(BuiltInRegistries.ITEM.getKey(item).toString(), day(), 1);
        // Takes 16 bits starting at bit 11 and scales them to 0.0 to 1.0 inclusive. Example: swing
        // 10% gives pct 0.10, and roll 0.75 gives 1 + 0.5 × 0.10 = 1.05.
        double roll = ((h >>> 11) & 0xFFFFL) / 65_535.0;     // 0..1
        return 1.0 + (roll * 2.0 - 1.0) * pct;
    }

    /** Nearest-whole percent for the screens; negative falls come out negative. */
    public static int trendPercent(Item item) {
        return (int) Math.round((dailyFactor(item) - 1.0) * 100);
    }

    /** Whether the item has stock today, by the configured stock percent. */
    public static boolean inStock(Item item) {
        // Salt 2 keeps the stock roll separate from the price roll, which uses salt 1.
        long h = mix(BuiltInRegistries.ITEM.getKey(item).toString(), day(), 2);
        // Integer scaling gives 0 to 99 for nearly every hash, so a stock percent of 60 stocks
        // about 60% of items each day, and 0 stocks none.
        long roll = ((h >>> 11) & 0xFFFFL) * 100 / 65_535;   // 0..100
        return roll < Config.MARKET_STOCK_PERCENT.get();
    }

    // === The buy roster =========================================

    /** Every item with a buyable price, sorted by display name; cached until the next reload. */
    public static synchronized List<Item> buyable() {
        // Synchronized so that concurrent first calls build the list one at a time. apply sets the
        // cache back to null.
        if (buyable != null) return buyable;
        // The set removes duplicates for an item priced both directly and through a buyable tag.
        Set<Item> set = new LinkedHashSet<>();
        for (var entry : items.entrySet()) {
            if (entry.getValue().buy()) set.add(entry.getKey());
        }
        for (var entry : tags.entrySet()) {
            if (!entry.getValue().buy()) continue;
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(entry.getKey())) {
                set.add(holder.value());
            }
        }
        List<Item> list = new ArrayList<>(set);
        list.sort(Comparator.comparing(item -> new ItemStack(item).getHoverName().getString()
                .toLowerCase(Locale.ROOT)));
        buyable = list;
        return list;
    }

    // === The money math =========================================

    public static double sellRate(String nation) {
        // Matches "dwargon" exactly and case-sensitively; every other name gets the general market
        // rates.
        return nation.equals("dwargon")
                ? Config.DWARGON_SELL_PERCENT.get() / 100.0
                : Config.MARKET_SELL_PERCENT.get() / 100.0;
    }

    public static double buyRate(String nation) {
        return nation.equals("dwargon")
                ? Config.DWARGON_BUY_PERCENT.get() / 100.0
                : Config.MARKET_BUY_PERCENT.get() / 100.0;
    }

    public static long sellTotal(Price price, Item item, long count, String nation) {
        // A zero or negative count costs and pays nothing, rather than the minimum of 1.
        if (count <= 0) return 0;
        // Example: price 10, factor 1.05, count 3 and rate 0.5 give round(15.75) = 16. Any
        // positive count yields at least 1.
        return Math.max(1, Math.round(price.value() * dailyFactor(item) * count * sellRate(nation)));
    }

    public static long buyTotal(Price price, Item item, long count, String nation) {
        if (count <= 0) return 0;
        return Math.max(1, Math.round(price.value() * dailyFactor(item) * count * buyRate(nation)));
    }
}
