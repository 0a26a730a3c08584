// Stand-in for io.github.manasmods.tensura.ability.skill.Skill (Tensura): a Tensura skill, a ManasSkill with a skill type.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

/** A Tensura skill: its {@link SkillType} says which category it belongs to. */
public class Skill extends ManasSkill {

    /** Tensura's skill categories. */
    public enum SkillType { COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE, RESISTANCE }

    private final SkillType type;

    public Skill(SkillType type, String displayName, int maxMastery) {
        super(displayName, maxMastery);
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }

    @Override
    public ManasSkillInstance createDefaultInstance() {
        return new TensuraSkillInstance(this);
    }
}
