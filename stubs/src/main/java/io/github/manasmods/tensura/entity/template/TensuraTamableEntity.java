// Stand-in for io.github.manasmods.tensura.entity.template.TensuraTamableEntity (Tensura): a tameable Tensura mob (goblin, orc, ...) that can follow, sit or wander around a spot.
package io.github.manasmods.tensura.entity.template;

import java.util.UUID;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/**
 * Owner, tame and sitting state come from {@link TamableAnimal}; this adds wandering and the
 * wander position, saved with the entity. No AI runs, so a wandering mob stays where it is put.
 */
public class TensuraTamableEntity extends TamableAnimal implements ISubordinate {
    private boolean wandering;
    private BlockPos wanderPos;

    public TensuraTamableEntity(EntityType<? extends TensuraTamableEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void resetOwner(UUID owner) {
        setTame(true, false);
        setOwnerUUID(owner);
    }

    @Override
    public boolean isWandering() {
        return wandering;
    }

    @Override
    public void setWandering(boolean wandering) {
        this.wandering = wandering;
    }

    @Override
    public BlockPos getWanderPos() {
        return wanderPos;
    }

    @Override
    public void setWanderPos(BlockPos pos) {
        this.wanderPos = pos;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Wandering", wandering);
        if (wanderPos != null) tag.putLong("WanderPos", wanderPos.asLong());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        wandering = tag.getBoolean("Wandering");
        wanderPos = tag.contains("WanderPos") ? BlockPos.of(tag.getLong("WanderPos")) : null;
    }
}
