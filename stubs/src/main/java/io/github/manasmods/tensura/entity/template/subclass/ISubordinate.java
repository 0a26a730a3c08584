// Stand-in for io.github.manasmods.tensura.entity.template.subclass.ISubordinate (Tensura): a mob that can be tamed, follow, sit or wander around a spot.
package io.github.manasmods.tensura.entity.template.subclass;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * A tameable Tensura mob. Following means neither wandering nor ordered to sit; a wandering
 * subordinate roams around its wander position.
 */
public interface ISubordinate {

    UUID getOwnerUUID();

    void setOwnerUUID(UUID owner);

    boolean isTame();

    /** @param applySideEffects whether taming side effects (e.g. attributes) apply */
    void setTame(boolean tame, boolean applySideEffects);

    /** Tames the mob to {@code player}: tame, owned by them, following. */
    void tame(Player player);

    /** Hands the tamed mob to a new owner. */
    void resetOwner(UUID owner);

    boolean isWandering();

    void setWandering(boolean wandering);

    BlockPos getWanderPos();

    void setWanderPos(BlockPos pos);

    boolean isOrderedToSit();

    void setOrderedToSit(boolean sit);

    boolean isInSittingPose();

    void setInSittingPose(boolean sitting);
}
