/*
 * Loads evolution paths from evolution_path JSON on each data reload and indexes them by their
 * starting id. apply parses each file's catalyst list first. It then adds either one path from
 * "from" to "to", or, for a "combine" list, one path per source whose requirements are the other
 * sources plus the catalyst. Each file is parsed on its own, so a bad file is logged and skipped
 * while the rest still load. The finished map replaces byFrom in a single assignment, so all and
 * from see either the old set or the new one.
 */
package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.TensuraNations;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Evolution paths (evolution_path/*.json):
 *  - from + to:  a change from ``from`` to ``to`` with catalyst requirements.
 *  - combine:    a list [a,b,...] that merges into ``to``; each source gets a path
 *    that needs all the other sources plus the catalyst.
 */
public final class Evolutions extends SimpleJsonResourceReloadListener {
    public static final Evolutions INSTANCE = new Evolutions();

    /** One evolution path. */
    public record Path(String from, String to, List<Circles.Req> catalyst, int level) {
        public Path(String from, String to, List<Circles.Req> catalyst) { this(from, to, catalyst, 0); }
    }
    /**
     * Level of a path: an explicit "level" wins, else 5 for combination paths,
     * 4 for hihiirokane, 3 for adamantite, otherwise 2.
     */
    static int levelFor(String to, boolean combination, JsonObject j) {
        // An explicit level wins even for combinations. Trace: "to" of "x_hihiirokane_adamantite"
        // with no level and no combine matches hihiirokane first and gives 4.
        if (j.has("level")) return j.get("level").getAsInt();
        if (combination) return 5;
        if (to.contains("hihiirokane")) return 4;
        if (to.contains("adamantite")) return 3;
        return 2;
    }

    /**
     * Replaced, not changed in place, on each reload; empty until the first reload runs.
     */
    private static Map<String, List<Path>> byFrom = Map.of();

    private Evolutions() { super(new Gson(), "evolution_path"); }

    public static Map<String, List<Path>> all() { return byFrom; }

    /** Paths that start from the given id. */
    public static List<Path> from(String raceId) { return byFrom.getOrDefault(raceId, List.of()); }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager rm, ProfilerFiller profiler) {
        Map<String, List<Path>> out = new HashMap<>();
        map.forEach((id, el) -> {
            try {
                JsonObject j = el.getAsJsonObject();
                List<Circles.Req> catalyst = new ArrayList<>();
                // The catalyst array is needed for both forms: without it this loop throws and the
                // file is skipped. Each entry needs an items array, and its count defaults to 1.
                for (JsonElement c : j.getAsJsonArray("catalyst")) {
                    JsonObject r = c.getAsJsonObject();
                    List<String> items = new ArrayList<>();
                    for (JsonElement it : r.getAsJsonArray("items")) items.add(it.getAsString());
                    catalyst.add(new Circles.Req(items, r.has("count") ? r.get("count").getAsInt() : 1));
                }
                if (j.has("combine")) {
                    List<String> sources = new ArrayList<>();
                    for (JsonElement s : j.getAsJsonArray("combine")) sources.add(s.getAsString());
                    // Trace: combine [a, b, c] into X gives a→X needing b and c once each plus the
                    // catalyst, b→X needing a and c, and c→X needing a and b, all at level 5
                    // unless the file sets one.
                    for (String first : sources) {
                        List<Circles.Req> reqs = new ArrayList<>();
                        // Compared with equals, so every copy of first in the list is left out of
                        // its own requirements.
                        for (String other : sources) if (!other.equals(first))
                            reqs.add(new Circles.Req(List.of(other), 1));
                        reqs.addAll(catalyst);
                        out.computeIfAbsent(first, k -> new ArrayList<>())
                           .add(new Path(first, j.get("to").getAsString(), reqs,
                               levelFor(j.get("to").getAsString(), true, j)));
                    }
                } else {
                    // Without combine, both from and to must be present, or the file is logged and
                    // skipped.
                    String from = j.get("from").getAsString();
                    out.computeIfAbsent(from, k -> new ArrayList<>())
                       .add(new Path(from, j.get("to").getAsString(), catalyst,
                           levelFor(j.get("to").getAsString(), false, j)));
                }
            } catch (Exception e) { TensuraNations.LOG.warn("Bad evolution path {}: {}", id, e.toString()); }
        });
        byFrom = out;
    }
}
