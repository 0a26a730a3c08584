// Stand-in for io.github.manasmods.manascore.race.api.ManasRace (ManasCore): a race kind with the races it can evolve into.
package io.github.manasmods.manascore.race.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A race, registered in {@link RaceAPI#getRaceRegistry()}. Its evolutions are given by id and
 * looked up in the registry when asked for, so they may be registered later.
 */
public class ManasRace {
    private final String displayName;
    private final List<ResourceLocation> evolutions;

    public ManasRace(String displayName, List<ResourceLocation> evolutions) {
        this.displayName = displayName;
        this.evolutions = List.copyOf(evolutions);
    }

    /** The id in the race registry, or null while unregistered. */
    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getId(this);
    }

    public Component getName() {
        return Component.literal(displayName);
    }

    /** Texture of the race's icon: {@code <namespace>:textures/race/<path>.png}. */
    public ResourceLocation getRaceIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null
                : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/race/" + id.getPath() + ".png");
    }

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    /** The registered races this one can evolve into, in the order given. */
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> out = new ArrayList<>();
        for (ResourceLocation id : evolutions) {
            ManasRace next = RaceAPI.getRaceRegistry().get(id);
            if (next != null) out.add(next);
        }
        return out;
    }

    @Override
    public String toString() {
        return "ManasRace[" + getRegistryName() + "]";
    }
}
