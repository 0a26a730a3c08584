// Stand-in for net.minecraft.world.level.storage.loot.LootTable (Minecraft): pools of weighted item entries rolled for real; read from loot table JSON.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What is understood of the JSON format: {@code pools} with {@code rolls} and {@code bonus_rolls}
 * (a number, {min,max}, or {type: constant/uniform/binomial}), {@code conditions} of type
 * {@code random_chance} (other condition types count as met), and entries of type {@code item}
 * (with {@code weight}, {@code quality} and {@code set_count} functions) and {@code empty}. Other
 * entry and function types are skipped.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    public List<Pool> pools() {
        return pools;
    }

    /** Rolls every pool with the level's random source. */
    public List<ItemStack> getRandomItems(LootParams params) {
        return roll(params, params.getLevel() != null ? params.getLevel().getRandom() : RandomSource.create());
    }

    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        // Seed 0 is used here as an ordinary seed. The game's LootTable rolls with the level's
        // random when the seed is 0, as fill below does.
        return roll(params, RandomSource.create(seed));
    }

    private List<ItemStack> roll(LootParams params, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) pool.roll(params.getLuck(), random, out);
        return out;
    }

    /** Rolls the table (seed 0: the level's random) and puts the stacks into random empty slots. */
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = seed == 0 && params.getLevel() != null ? params.getLevel().getRandom()
                : RandomSource.create(seed);
        List<ItemStack> items = roll(params, random);
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) free.add(i);
        }
        Collections.shuffle(free, new java.util.Random(random.nextLong()));
        // Each rolled stack goes whole into one slot, and stacks beyond the free slots are dropped
        // silently. The game's LootTable first splits stacks to spread them over the free slots,
        // and it logs a warning when it runs out of slots.
        for (ItemStack stack : items) {
            if (free.isEmpty()) break;
            container.setItem(free.remove(free.size() - 1), stack);
        }
    }

    // ----- JSON -----

    /** Reads a loot table file's JSON. */
    public static LootTable fromJson(JsonElement json) {
        List<Pool> pools = new ArrayList<>();
        JsonObject root = json.getAsJsonObject();
        if (root.has("pools")) {
            for (JsonElement p : root.getAsJsonArray("pools")) pools.add(Pool.fromJson(p.getAsJsonObject()));
        }
        return new LootTable(pools);
    }

    /** A number provider: constant, uniform or binomial. */
    public record NumberProvider(String type, float a, float b) {
        static NumberProvider fromJson(JsonElement e) {
            if (e == null) return new NumberProvider("constant", 1, 0);
            if (e.isJsonPrimitive()) return new NumberProvider("constant", e.getAsFloat(), 0);
            JsonObject o = e.getAsJsonObject();
            String type = o.has("type") ? o.get("type").getAsString().replace("minecraft:", "") : "uniform";
            return switch (type) {
                case "constant" -> new NumberProvider("constant", o.get("value").getAsFloat(), 0);
                case "binomial" -> new NumberProvider("binomial", o.get("n").getAsFloat(), o.get("p").getAsFloat());
                default -> new NumberProvider("uniform", o.get("min").getAsFloat(), o.get("max").getAsFloat());
            };
        }

        float get(RandomSource random) {
            return switch (type) {
                case "uniform" -> a + random.nextFloat() * (b - a);
                case "binomial" -> {
                    int hits = 0;
                    for (int i = 0; i < (int) a; i++) if (random.nextFloat() < b) hits++;
                    yield hits;
                }
                default -> a;
            };
        }

        int getInt(RandomSource random) {
            if (type.equals("uniform")) {
                int lo = Math.round(a), hi = Math.round(b);
                return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
            }
            return Math.round(get(random));
        }
    }

    /** One pool: how many rolls, its chance, and its weighted entries. */
    public record Pool(NumberProvider rolls, NumberProvider bonusRolls, float chance, List<Entry> entries) {
        static Pool fromJson(JsonObject o) {
            List<Entry> entries = new ArrayList<>();
            if (o.has("entries")) {
                for (JsonElement e : o.getAsJsonArray("entries")) {
                    Entry entry = Entry.fromJson(e.getAsJsonObject());
                    if (entry != null) entries.add(entry);
                }
            }
            return new Pool(NumberProvider.fromJson(o.get("rolls")),
                    o.has("bonus_rolls") ? NumberProvider.fromJson(o.get("bonus_rolls")) : new NumberProvider("constant", 0, 0),
                    chanceOf(o.getAsJsonArray("conditions")), entries);
        }

        void roll(float luck, RandomSource random, List<ItemStack> out) {
            if (chance < 1 && random.nextFloat() >= chance) return;
            int n = rolls.getInt(random) + (int) Math.floor(bonusRolls.get(random) * luck);
            for (int i = 0; i < n; i++) {
                int total = 0;
                List<Entry> able = new ArrayList<>();
                for (Entry e : entries) {
                    if (e.chance < 1 && random.nextFloat() >= e.chance) continue;
                    int w = e.weight(luck);
                    if (w > 0) {
                        able.add(e);
                        total += w;
                    }
                }
                if (total == 0) continue;
                int pick = random.nextInt(total);
                for (Entry e : able) {
                    pick -= e.weight(luck);
                    if (pick < 0) {
                        e.create(random, out);
                        break;
                    }
                }
            }
        }
    }

    /** One entry: an item (with a count) or nothing. */
    public record Entry(ResourceLocation item, int weight, int quality, float chance, NumberProvider count) {
        static Entry fromJson(JsonObject o) {
            String type = o.has("type") ? o.get("type").getAsString().replace("minecraft:", "") : "item";
            int weight = o.has("weight") ? o.get("weight").getAsInt() : 1;
            int quality = o.has("quality") ? o.get("quality").getAsInt() : 0;
            float chance = chanceOf(o.getAsJsonArray("conditions"));
            if (type.equals("empty")) return new Entry(null, weight, quality, chance, null);
            if (!type.equals("item")) return null;
            NumberProvider count = new NumberProvider("constant", 1, 0);
            if (o.has("functions")) {
                for (JsonElement f : o.getAsJsonArray("functions")) {
                    JsonObject fo = f.getAsJsonObject();
                    if (fo.get("function").getAsString().replace("minecraft:", "").equals("set_count")) {
                        count = NumberProvider.fromJson(fo.get("count"));
                    }
                }
            }
            return new Entry(ResourceLocation.parse(o.get("name").getAsString()), weight, quality, chance, count);
        }

        int weight(float luck) {
            return Math.max((int) Math.floor(weight + quality * luck), 0);
        }

        void create(RandomSource random, List<ItemStack> out) {
            if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) return;
            Item it = BuiltInRegistries.ITEM.get(item);
            int n = count.getInt(random);
            ItemStack proto = new ItemStack(it);
            int max = Math.max(1, proto.getMaxStackSize());
            while (n > 0) {
                int take = Math.min(n, max);
                out.add(new ItemStack(it, take));
                n -= take;
            }
        }
    }

    /** The product of the random_chance conditions (1 with none). */
    private static float chanceOf(JsonArray conditions) {
        float chance = 1;
        if (conditions == null) return chance;
        for (JsonElement c : conditions) {
            JsonObject co = c.getAsJsonObject();
            String type = co.get("condition").getAsString().replace("minecraft:", "");
            if (type.equals("random_chance") && co.has("chance")) {
                JsonElement v = co.get("chance");
                chance *= v.isJsonPrimitive() ? v.getAsFloat() : v.getAsJsonObject().get("value").getAsFloat();
            }
        }
        return chance;
    }
}
