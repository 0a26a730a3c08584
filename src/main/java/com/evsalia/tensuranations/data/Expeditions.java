/*
 * Loads expedition regions from nation_expeditions JSON on each data reload. For each file, apply
 * opens the loot table the region names and gathers the distinct entry names from all its pools as
 * the region's drops. It then builds a Region, filling defaults for optional fields. Regions are
 * sorted by order and published as an immutable list that all and get read.
 */
package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Expedition regions (nation_expeditions/*.json); each keeps the entry names of its
 * loot table as its drops.
 */
public final class Expeditions extends SimpleJsonResourceReloadListener {
    public static final Expeditions INSTANCE = new Expeditions();

    public record Region(String id, String name, String desc, int order, double power, double danger,
                         String loot, double ep, double refugees, int minLevel, List<String> drops) {}

    private static List<Region> regions = List.of();

    private Expeditions() { super(new Gson(), "nation_expeditions"); }

    public static List<Region> all() { return regions; }
    /**
     * Linear scan by the file-path id; returns null when nothing matches, and the first match if
     * ids repeat.
     */
    public static Region get(String id) {
        for (Region r : regions) if (r.id().equals(id)) return r;
        return null;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager rm, ProfilerFiller profiler) {
        List<Region> out = new ArrayList<>();
        map.forEach((id, el) -> {
            try {
                JsonObject j = el.getAsJsonObject();
                List<String> names = new ArrayList<>();
                try {
                    // Trace: loot "mymod:ruins" is read from the resource
                    // mymod:loot_table/ruins.json.
                    ResourceLocation ll = ResourceLocation.parse(j.get("loot").getAsString());
                    var res = rm.getResource(ResourceLocation.fromNamespaceAndPath(ll.getNamespace(), "loot_table/" + ll.getPath() + ".json"));
                    if (res.isPresent()) {
                        try (var r = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                            JsonObject table = JsonParser.parseReader(r).getAsJsonObject();
                            for (JsonElement pe : table.getAsJsonArray("pools"))
                                for (JsonElement ee : pe.getAsJsonObject().getAsJsonArray("entries")) {
                                    JsonObject o = ee.getAsJsonObject();
                                    // Duplicates are skipped, while first-seen order is kept
                                    // across pools.
                                    if (o.has("name") && !names.contains(o.get("name").getAsString()))
                                        names.add(o.get("name").getAsString());
                                }
                        }
                    }
                } catch (Exception ignored) {}
                // The id is the file path without its namespace. name, power and loot are
                // required: a missing one throws, and the region is skipped with an error.
                // Defaults are an empty description, order 0, danger 1.0, ep 0.02, refugees 0 and
                // min_level 0.
                out.add(new Region(id.getPath(), j.get("name").getAsString(),
                        j.has("description") ? j.get("description").getAsString() : "",
                        j.has("order") ? j.get("order").getAsInt() : 0,
                        j.get("power").getAsDouble(),
                        j.has("danger") ? j.get("danger").getAsDouble() : 1.0,
                        j.get("loot").getAsString(),
                        j.has("ep") ? j.get("ep").getAsDouble() : 0.02,
                        j.has("refugees") ? j.get("refugees").getAsDouble() : 0.0,
                        j.has("min_level") ? j.get("min_level").getAsInt() : 0,
                        List.copyOf(names)));
            } catch (Exception e) {
                TensuraNations.LOG.error("[Tensura Nations] Bad expedition region {}: {}", id, e.toString());
            }
        });
        // Regions with equal order keep the order they were added in, because List.sort is stable.
        out.sort(Comparator.comparingInt(Region::order));
        regions = List.copyOf(out);
        TensuraNations.LOG.info("[Tensura Nations] Loaded {} expedition regions", regions.size());
    }
}
