/*
 * Loads nation levels from nation_levels JSON on each data reload and answers per-nation limits
 * from them. apply builds one Level per file, with defaults for absent fields, then sorts by order
 * and publishes an immutable list. A nation's level number is used as an index into that sorted
 * list. The cap helpers clamp that index through get, and fall back to fixed numbers or config
 * values when no levels are loaded or a level value is negative.
 */
package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Nation levels from nation_levels/*.json, ordered by "order".
 */
public final class Levels extends SimpleJsonResourceReloadListener {
    public static final Levels INSTANCE = new Levels();

    /**
     * values keeps numeric thresholds in file order; anyOf holds nested alternatives parsed the
     * same way.
     */
    public record Needs(Map<String, Double> values, boolean awakened, List<Needs> anyOf) {
        static Needs parse(JsonObject o) {
            Map<String, Double> v = new LinkedHashMap<>();
            boolean awakened = false;
            List<Needs> any = new ArrayList<>();
            // Trace: {"population": 10, "demon_lord_or_hero": true, "any_of": [{"gold": 5}, {"ep":
            // 2}]} gives values {population=10}, awakened true, and two nested Needs with one
            // value each. Any other key with a non-numeric value throws, and the whole level is
            // skipped.
            for (var e : o.entrySet()) switch (e.getKey()) {
                case "demon_lord_or_hero" -> awakened = e.getValue().getAsBoolean();
                case "any_of" -> e.getValue().getAsJsonArray().forEach(x -> any.add(parse(x.getAsJsonObject())));
                default -> v.put(e.getKey(), e.getValue().getAsDouble());
            }
            return new Needs(v, awakened, any);
        }
    }

    public record Level(String id, int order, String name, Needs needs, int chunkCap, int maxExpeditions,
                        int glyphs, int missionTier, boolean canDeclareWar, boolean canAlly, boolean announce,
                        List<String> perks, int vaults, int lecterns, int stationSlots, int stationStack,
                        int workBonus, int storageCells, int storageTerminals,
                        int storageInterfaces, int tradingPosts) {
        /** Per-level cap, scaled by the global chunk multiplier, at least 1. */
        public int chunkCap() {
            // Trace: chunk_cap 9 with a multiplier of 1.5 gives 13.5, which rounds to 14; with
            // 0.05 it gives 0.45, which rounds to 0 and is then raised to 1.
            return (int) Math.max(1, Math.round(chunkCap * Config.CHUNK_MULT.get()));
        }
    }

    /**
     * Sorted by order and replaced as a whole on reload; empty until then.
     */
    private static List<Level> levels = List.of();

    private Levels() { super(new Gson(), "nation_levels"); }

    public static List<Level> all() { return levels; }

    public static Level get(int index) {
        if (levels.isEmpty()) return null;
        // Clamps the index: with 5 levels, index 7 gives the last level and -2 gives the first.
        return levels.get(Math.max(0, Math.min(index, levels.size() - 1)));
    }

    /** The next level, or null at max. */
    public static Level next(Nation n) {
        // Unlike get, this doesn't clamp, so the nation's level must be a valid index into the
        // list; at the last index it returns null.
        return n.level + 1 < levels.size() ? levels.get(n.level + 1) : null;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager rm, ProfilerFiller profiler) {
        List<Level> out = new ArrayList<>();
        map.forEach((id, el) -> {
            try {
                JsonObject j = el.getAsJsonObject();
                List<String> perks = new ArrayList<>();
                if (j.has("perks")) j.getAsJsonArray("perks").forEach(p -> perks.add(p.getAsString()));
                // The id is the full namespaced location, and name falls back to the file path.
                // Defaults are order 0, chunk_cap 9, one vault and one lectern, 27 station slots,
                // stack 1, all flags false, and -1 for the four storage caps so they use config.
                out.add(new Level(id.toString(),
                        j.has("order") ? j.get("order").getAsInt() : 0,
                        j.has("name") ? j.get("name").getAsString() : id.getPath(),
                        j.has("requirements") ? Needs.parse(j.getAsJsonObject("requirements")) : new Needs(Map.of(), false, List.of()),
                        j.has("chunk_cap") ? j.get("chunk_cap").getAsInt() : 9,
                        j.has("max_expeditions") ? j.get("max_expeditions").getAsInt() : 0,
                        j.has("glyphs") ? j.get("glyphs").getAsInt() : 0,
                        j.has("mission_tier") ? j.get("mission_tier").getAsInt() : 0,
                        j.has("can_declare_war") && j.get("can_declare_war").getAsBoolean(),
                        j.has("can_ally") && j.get("can_ally").getAsBoolean(),
                        j.has("announce") && j.get("announce").getAsBoolean(),
                        perks,
                        j.has("vaults") ? j.get("vaults").getAsInt() : 1,
                        j.has("lecterns") ? j.get("lecterns").getAsInt() : 1,
                        j.has("station_slots") ? j.get("station_slots").getAsInt() : 27,
                        j.has("station_stack") ? j.get("station_stack").getAsInt() : 1,
                        j.has("work_bonus") ? j.get("work_bonus").getAsInt() : 0,
                        j.has("storage_cells") ? j.get("storage_cells").getAsInt() : -1,
                        j.has("storage_terminals") ? j.get("storage_terminals").getAsInt() : -1,
                        j.has("storage_interfaces") ? j.get("storage_interfaces").getAsInt() : -1,
                        j.has("trading_posts") ? j.get("trading_posts").getAsInt() : -1));
            } catch (Exception e) {
                TensuraNations.LOG.error("[Tensura Nations] Bad nation level {}: {}", id, e.toString());
            }
        });
        out.sort(Comparator.comparingInt(Level::order));
        levels = List.copyOf(out);
        TensuraNations.LOG.info("[Tensura Nations] Loaded {} nation levels", levels.size());
    }

    public static int chunkCap(Nation n) {
        Level l = get(n.level);
        // With no levels loaded, the config chunk cap is scaled by the same multiplier and floored
        // at 1; otherwise the level's scaled chunkCap is used.
        return l == null ? (int) Math.max(1, Math.round(Config.CHUNK_CAP.get() * Config.CHUNK_MULT.get())) : l.chunkCap();
    }
    /** Vault capacity is per-level (no global override). */
    public static int vaultCap(Nation n) {
        Level l = get(n.level);
        // At least 1, even if the level sets 0 or less.
        return l == null ? 1 : Math.max(1, l.vaults());
    }
    /** Station slot/stack scaling, per level. */
    public static int stationSlots(Nation n) { Level l = get(n.level); return l == null ? 27 : Math.max(1, l.stationSlots()); }
    /**
     * Floored at 1, and 1 when no levels are loaded; workBonus below floors at 0 instead.
     */
    public static int stationStack(Nation n) { Level l = get(n.level); return l == null ? 1 : Math.max(1, l.stationStack()); }
    public static int workBonus(Nation n) { Level l = get(n.level); return l == null ? 0 : Math.max(0, l.workBonus()); }
    /** Lecterns allowed at the nation's level. */
    public static int lecternCap(Nation n) {
        Level l = get(n.level); return l == null ? 1 : Math.max(1, l.lecterns());
    }
    /** Storage caps (a negative level value falls back to the global config default). */
    public static int cellCap(Nation n) {
        Level l = get(n.level);
        // Zero is kept, so a level can set a cap of 0; only negative values defer to the config.
        return l == null || l.storageCells() < 0 ? Config.MAX_STORAGE_CELLS.get() : l.storageCells();
    }
    public static int terminalCap(Nation n) {
        Level l = get(n.level);
        return l == null || l.storageTerminals() < 0 ? Config.MAX_STORAGE_TERMINALS.get() : l.storageTerminals();
    }
    public static int interfaceCap(Nation n) {
        Level l = get(n.level);
        return l == null || l.storageInterfaces() < 0 ? Config.MAX_STORAGE_INTERFACES.get() : l.storageInterfaces();
    }
    public static int tradingPostCap(Nation n) {
        Level l = get(n.level);
        return l == null || l.tradingPosts() < 0 ? Config.MAX_TRADING_POSTS.get() : l.tradingPosts();
    }

    /**
     * The fallback name applies only when no levels are loaded.
     */
    public static String nameOf(Nation n) { Level l = get(n.level); return l == null ? "Nation" : l.name(); }

    public static int byName(String name) {
        // Matches the display name ignoring case, or an id ending in ":" plus the lowercased name,
        // so "City" matches mymod:city. Returns the index into the sorted list, or -1.
        for (int i = 0; i < levels.size(); i++) if (levels.get(i).name().equalsIgnoreCase(name) || levels.get(i).id().endsWith(":" + name.toLowerCase())) return i;
        return -1;
    }
}
