// Stand-in for io.github.manasmods.manascore.race.impl.RaceStorage (ManasCore): the race of one living entity, kept in its persistent data.
package io.github.manasmods.manascore.race.impl;

import java.util.Optional;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * An entity's race (none until one is set), written to its persistent data under {@value #KEY}
 * when it changes, so it is saved and loaded with the entity.
 */
public class RaceStorage {
    public static final String KEY = "manascore:race";

    private final LivingEntity owner;
    private ManasRaceInstance race;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
        CompoundTag data = owner.getPersistentData();
        if (data.contains(KEY)) race = ManasRaceInstance.fromNBT(data.getCompound(KEY));
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    /** Sets the race by id; false if no race has that id. */
    public boolean setRace(ResourceLocation id, boolean notify) {
        ManasRace next = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        if (next == null) return false;
        return setRace(next.createDefaultInstance(), notify);
    }

    public boolean setRace(ManasRaceInstance instance, boolean notify) {
        if (instance == null || instance.getRaceId() == null) return false;
        race = instance;
        markDirty();
        return true;
    }

    /** Removes the race. */
    public void clearRace() {
        race = null;
        owner.getPersistentData().remove(KEY);
    }

    public void markDirty() {
        if (race == null) owner.getPersistentData().remove(KEY);
        else owner.getPersistentData().put(KEY, race.toNBT());
    }
}
