// Stand-in for io.github.manasmods.manascore.skill.api.ManasSkillInstance (ManasCore): one entity's copy of a skill, with mastery and a tag.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** A learned skill: mastery points, an optional removal time and a free NBT tag. */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private int mastery;
    /** Ticks until the skill is removed again; -1 for a permanent skill. */
    private int removeTime = -1;
    private CompoundTag tag;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ResourceLocation getSkillId() {
        return skill.getRegistryName();
    }

    public int getMastery() {
        return mastery;
    }

    public void setMastery(int mastery) {
        this.mastery = mastery;
        markDirty();
    }

    public int getMaxMastery() {
        return skill.getMaxMastery();
    }

    /** Mastered once mastery reaches the skill's maximum. */
    public boolean isMastered(LivingEntity entity) {
        return mastery >= getMaxMastery();
    }

    public int getRemoveTime() {
        return removeTime;
    }

    public void setRemoveTime(int removeTime) {
        this.removeTime = removeTime;
        markDirty();
    }

    public boolean isTemporarySkill() {
        return removeTime >= 0;
    }

    /** The instance's tag, or null if none was made. */
    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    /** Writes id, mastery, removal time and tag. */
    public CompoundTag toNBT() {
        CompoundTag out = new CompoundTag();
        out.putString("skill", String.valueOf(getSkillId()));
        out.putInt("Mastery", mastery);
        out.putInt("RemoveTime", removeTime);
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }

    /** Rebuilds an instance written by {@link #toNBT()}; null if the skill id is unknown. */
    public static ManasSkillInstance fromNBT(CompoundTag in) {
        ResourceLocation id = ResourceLocation.tryParse(in.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.mastery = in.getInt("Mastery");
        instance.removeTime = in.contains("RemoveTime") ? in.getInt("RemoveTime") : -1;
        if (in.contains("tag")) instance.tag = in.getCompound("tag").copy();
        return instance;
    }

    @Override
    public String toString() {
        return "ManasSkillInstance[" + getSkillId() + ", mastery " + mastery + "/" + getMaxMastery() + "]";
    }
}
