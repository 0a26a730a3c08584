// Stand-in for io.github.manasmods.manascore.skill.impl.SkillStorage (ManasCore): the skills one living entity has learned, kept in its persistent data.
package io.github.manasmods.manascore.skill.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One entity's learned skills by id. The list is written to the entity's persistent data under
 * {@value #KEY} on every change and on {@link #markDirty()}, so it is saved and loaded with the
 * entity; a new storage for the same entity reads it back.
 */
public class SkillStorage {
    public static final String KEY = "manascore:skills";

    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
        CompoundTag data = owner.getPersistentData();
        if (data.contains(KEY)) {
            ListTag list = data.getList(KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
                if (instance != null) skills.put(instance.getSkillId(), instance);
            }
        }
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public Collection<ManasSkillInstance> getLearnedSkills() {
        return Collections.unmodifiableCollection(skills.values());
    }

    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        return Optional.ofNullable(skills.get(id));
    }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return getSkill(skill.getRegistryName());
    }

    /** Learns the skill; false if it is unregistered or already learned. */
    public boolean learnSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        skills.put(id, instance);
        markDirty();
        return true;
    }

    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    /** Forgets the skill if learned. */
    public void forgetSkill(ResourceLocation id) {
        if (skills.remove(id) != null) markDirty();
    }

    public void forgetSkill(ManasSkill skill) {
        forgetSkill(skill.getRegistryName());
    }

    /** Stores the changed instance (replacing the one with the same id) and saves. */
    public void updateSkill(ManasSkillInstance instance, boolean sync) {
        // The sync flag is ignored in this stub, so the change is only written to persistent data
        // and nothing is sent to clients, as ManasCore does when the flag is true.
        ResourceLocation id = instance.getSkillId();
        if (id == null) return;
        skills.put(id, instance);
        markDirty();
    }

    /** Writes the skills to the entity's persistent data. */
    public void markDirty() {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) {
            list.add(instance.toNBT());
            instance.resetDirty();
        }
        owner.getPersistentData().put(KEY, list);
    }
}
