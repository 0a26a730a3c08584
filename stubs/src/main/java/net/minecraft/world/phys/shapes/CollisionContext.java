// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft): who asks for a collision shape; only the empty context exists here.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** The entity asking, or null for the empty context. */
    Entity getEntity();

    /** The context of one entity (or none). */
    final class EntityCollisionContext implements CollisionContext {
        static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
        private final Entity entity;

        EntityCollisionContext(Entity entity) {
            this.entity = entity;
        }

        @Override
        public Entity getEntity() {
            return entity;
        }
    }
}
