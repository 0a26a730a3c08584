// Stand-in for net.neoforged.neoforge.event.level.ExplosionEvent (NeoForge): an explosion in a level; Detonate lets listeners drop blocks and entities from what it hits.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Vec3 center;

    protected ExplosionEvent(Level level, Vec3 center) {
        this.level = level;
        this.center = center;
    }

    public Level getLevel() {
        return level;
    }

    /** Where the explosion is. */
    public Vec3 getCenter() {
        return center;
    }

    /** The blocks and entities about to be hit; removing from the lists spares them. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        /** The lists are used as they are, so the caller sees what listeners removed. */
        public Detonate(Level level, Vec3 center, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(level, center);
            this.affectedBlocks = affectedBlocks;
            this.affectedEntities = affectedEntities;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }

        public List<Entity> getAffectedEntities() {
            return affectedEntities;
        }
    }
}
