/*
 * Rebuilds the list of refugee kinds on every resource reload from the parsed JSON files and
 * exposes it through all(). Each file holds an entries array whose objects must name an entity;
 * the other fields are optional and get defaults. Entries from all files go into one working list.
 * That list replaces the static list in a single assignment at the end, so callers of all() see
 * either the previous list or the complete new one.
 */
package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;

/**
 * Refugee kinds loaded from {@code data/<ns>/nation_refugees/*.json}.
 *
 * <p>An entry with {@code requires_mod} is skipped when that mod is not loaded.
 */
public final class Refugees extends SimpleJsonResourceReloadListener {
    public static final Refugees INSTANCE = new Refugees();

    /**
     * One refugee kind. {@code family} lists every name the kind answers
     * to; a file that names only the entity gets that entity alone.
     */
    public record Entry(String entity, double weight, int groupMin, int groupMax,
                        int tier, int minLevel, List<String> family) {}

    /**
     * Empty until the first reload; each reload replaces it wholesale.
     */
    private static List<Entry> entries = List.of();

    private Refugees() {
        super(new Gson(), "nation_refugees");
    }

    public static List<Entry> all() {
        return entries;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
                         ResourceManager manager, ProfilerFiller profiler) {
        List<Entry> loaded = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                // A file with no entries array, or an entry with no entity, throws here and lands
                // in the catch.
                for (var element : json.getAsJsonObject().getAsJsonArray("entries")) {
                    var obj = element.getAsJsonObject();
                    String entity = obj.get("entity").getAsString();
                    // family defaults to the entity alone.
                    List<String> family = new ArrayList<>();
                    if (obj.has("family")) {
                        obj.getAsJsonArray("family").forEach(v -> family.add(v.getAsString()));
                    }
                    // An empty family array also falls back, so "family": [] yields just the
                    // entity.
                    if (family.isEmpty()) {
                        family.add(entity);
                    }
                    // The required mod, if any, must be loaded.
                    if (!obj.has("requires_mod")
                            || ModList.get().isLoaded(obj.get("requires_mod").getAsString())) {
                        // Defaults: weight 1, group size 1 to 1, tier 1, minimum level 0.
                        loaded.add(new Entry(
                                entity,
                                obj.has("weight") ? obj.get("weight").getAsDouble() : 1,
                                obj.has("group_min") ? obj.get("group_min").getAsInt() : 1,
                                obj.has("group_max") ? obj.get("group_max").getAsInt() : 1,
                                obj.has("tier") ? obj.get("tier").getAsInt() : 1,
                                obj.has("min_level") ? obj.get("min_level").getAsInt() : 0,
                                List.copyOf(family)));
                    }
                }
            } catch (Exception e) {
                // Entries this file added before the failure stay in the loaded list; only the
                // rest of the file is lost.
                TensuraNations.LOG.error("[Tensura Nations] Bad refugee file {}: {}", id, e.toString());
            }
        });
        entries = List.copyOf(loaded);
        // The count covers only the kinds kept after the mod filter.
        TensuraNations.LOG.info("[Tensura Nations] Loaded {} refugee kinds", entries.size());
    }
}
