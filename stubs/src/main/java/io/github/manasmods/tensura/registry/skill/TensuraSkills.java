// Stand-in for io.github.manasmods.tensura.registry.skill.TensuraSkills (Tensura): a few Tensura skills registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.Skill.SkillType;
import net.minecraft.resources.ResourceLocation;

/** Registers its skills when loaded (SkillAPI loads it the first time its registry is used). */
public final class TensuraSkills {
    private TensuraSkills() {}

    public static final Skill GREAT_SAGE = register("great_sage", SkillType.UNIQUE, "Great Sage", 100);
    public static final Skill PREDATOR = register("predator", SkillType.UNIQUE, "Predator", 100);
    public static final Skill MAGIC_SENSE = register("magic_sense", SkillType.EXTRA, "Magic Sense", 50);
    public static final Skill THOUGHT_ACCELERATION = register("thought_acceleration", SkillType.EXTRA, "Thought Acceleration", 50);
    public static final Skill SELF_REGENERATION = register("self_regeneration", SkillType.INTRINSIC, "Self-Regeneration", 50);
    public static final Skill STRENGTH = register("strength", SkillType.COMMON, "Strength", 20);
    public static final Skill PAIN_RESISTANCE = register("pain_resistance", SkillType.RESISTANCE, "Pain Resistance", 20);

    private static Skill register(String path, SkillType type, String name, int maxMastery) {
        Skill skill = new Skill(type, name, maxMastery);
        SkillAPI.getSkillRegistry().register(ResourceLocation.fromNamespaceAndPath("tensura", path), () -> skill);
        return skill;
    }
}
