// Stand-in for io.github.manasmods.tensura.ability.TensuraSkillInstance (Tensura): the skill instance Tensura skills use.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

/** Tensura's skill instance; holds the same state as {@link ManasSkillInstance}. */
public class TensuraSkillInstance extends ManasSkillInstance {

    public TensuraSkillInstance(ManasSkill skill) {
        super(skill);
    }
}
