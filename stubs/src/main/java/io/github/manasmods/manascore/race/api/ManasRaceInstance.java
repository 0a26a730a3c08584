// Stand-in for io.github.manasmods.manascore.race.api.ManasRaceInstance (ManasCore): the race one entity has.
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An entity's race. */
public class ManasRaceInstance {
    private final ManasRace race;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }

    public ResourceLocation getRaceId() {
        return race.getRegistryName();
    }

    public Component getDisplayName() {
        return race.getName();
    }

    public CompoundTag toNBT() {
        CompoundTag out = new CompoundTag();
        out.putString("race", String.valueOf(getRaceId()));
        return out;
    }

    /** Rebuilds an instance written by {@link #toNBT()}; null if the race id is unknown. */
    public static ManasRaceInstance fromNBT(CompoundTag in) {
        ResourceLocation id = ResourceLocation.tryParse(in.getString("race"));
        ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        return race == null ? null : race.createDefaultInstance();
    }

    @Override
    public String toString() {
        return "ManasRaceInstance[" + getRaceId() + "]";
    }
}
