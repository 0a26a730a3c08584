// Stand-in for net.minecraft.world.level.ServerLevelAccessor (Minecraft): a level accessor backed by a server level (what mob spawning is handed).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    default void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        getLevel().addFreshEntity(entity);
        // Only the entity's direct passengers are added here, whereas Minecraft adds the whole
        // stack, including passengers riding passengers.
        for (net.minecraft.world.entity.Entity passenger : entity.getPassengers()) {
            getLevel().addFreshEntity(passenger);
        }
    }
}
