// Stand-in for net.minecraft.advancements.Advancement (Minecraft): an advancement's parent, criterion names and requirements (no display, no rewards).
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final Optional<ResourceLocation> parent;
    private final Set<String> criteria;
    private final List<List<String>> requirements;
    /** The display title and frame ("task", "goal", "challenge"); null title when there is no display. */
    private String title;
    private String frame = "task";

    /**
     * @param requirements groups that must all be met; a group is met when any one of its
     *                     criteria is done. Empty means every criterion on its own.
     */
    public Advancement(Optional<ResourceLocation> parent, Set<String> criteria, List<List<String>> requirements) {
        this.parent = parent;
        this.criteria = new LinkedHashSet<>(criteria);
        List<List<String>> groups = new ArrayList<>();
        if (requirements.isEmpty()) {
            for (String c : criteria) {
                groups.add(List.of(c));
            }
        } else {
            for (List<String> group : requirements) {
                groups.add(List.copyOf(group));
            }
        }
        this.requirements = List.copyOf(groups);
    }

    public Optional<ResourceLocation> parent() {
        return parent;
    }

    public Set<String> criteria() {
        return criteria;
    }

    public List<List<String>> requirements() {
        return requirements;
    }

    /** The display title, or null when the advancement has no display (then nothing is announced). */
    public String title() {
        return title;
    }

    public String frame() {
        return frame;
    }

    /** Reads the parent, the criteria keys and the requirements of an advancement JSON file. */
    public static Advancement fromJson(JsonObject json) {
        Optional<ResourceLocation> parent = json.has("parent")
                ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString()))
                : Optional.empty();
        Set<String> criteria = new LinkedHashSet<>();
        if (json.has("criteria")) {
            criteria.addAll(json.getAsJsonObject("criteria").keySet());
        }
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : (JsonArray) group) {
                    names.add(name.getAsString());
                }
                requirements.add(names);
            }
        }
        Advancement a = new Advancement(parent, criteria, requirements);
        if (json.has("display")) {
            JsonObject display = json.getAsJsonObject("display");
            // The title is read as a plain string, so a JSON text-component object fails here and
            // a missing title becomes empty; Minecraft parses the title as a chat component and
            // requires it inside display.
            a.title = display.has("title") ? display.get("title").getAsString() : "";
            if (display.has("frame")) a.frame = display.get("frame").getAsString();
        }
        return a;
    }
}
