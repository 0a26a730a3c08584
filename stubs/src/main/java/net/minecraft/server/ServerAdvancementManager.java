// Stand-in for net.minecraft.server.ServerAdvancementManager (Minecraft): the loaded advancements by id (filled from data/<ns>/advancement/*.json).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    /** Replaces the loaded set with the given advancement files (id to parsed JSON). */
    public void load(Map<ResourceLocation, JsonElement> files) {
        advancements.clear();
        files.forEach((id, json) -> {
            // A file whose JSON is not an object is skipped here without logging, while the game
            // logs an error for each advancement file it cannot parse.
            if (json.isJsonObject()) {
                add(new AdvancementHolder(id, Advancement.fromJson(json.getAsJsonObject())));
            }
        });
    }

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }
}
