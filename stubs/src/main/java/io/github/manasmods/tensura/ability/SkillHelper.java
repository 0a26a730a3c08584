// Stand-in for io.github.manasmods.tensura.ability.SkillHelper (Tensura): helpers around an entity's skills, here learning one.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SkillHelper {
    private SkillHelper() {}

    /**
     * Teaches the skill. {@code removeTime} ≥ 0 makes it temporary (ticks until removal), -1
     * permanent. A player who learns it is sent {@code message} when one is given.
     *
     * @return false if the entity already has the skill or it is unregistered
     */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, Component message) {
        if (removeTime >= 0) instance.setRemoveTime(removeTime);
        boolean learned = SkillAPI.getSkillsFrom(entity).learnSkill(instance);
        if (learned && message != null && entity instanceof Player player) {
            player.sendSystemMessage(message);
        }
        return learned;
    }
}
