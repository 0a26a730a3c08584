// Stand-in for io.github.manasmods.manascore.skill.api.ManasSkill (ManasCore): a skill kind, registered in SkillAPI's registry.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A kind of skill. Entities hold {@link ManasSkillInstance}s of it. The id is the one the skill
 * is registered under in {@link SkillAPI#getSkillRegistry()}.
 */
public class ManasSkill {
    private final String displayName;
    private final int maxMastery;

    /**
     * @param displayName the name shown for the skill
     * @param maxMastery  mastery points at which an instance counts as mastered
     */
    public ManasSkill(String displayName, int maxMastery) {
        this.displayName = displayName;
        this.maxMastery = maxMastery;
    }

    /** The id in the skill registry, or null while unregistered. */
    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getId(this);
    }

    public Component getName() {
        return Component.literal(displayName);
    }

    /** Texture of the skill's icon: {@code <namespace>:textures/skill/<path>.png}. */
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null
                : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public int getMaxMastery() {
        return maxMastery;
    }

    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    @Override
    public String toString() {
        return "ManasSkill[" + getRegistryName() + "]";
    }
}
