// Stand-in for net.blay09.mods.waystones.api.WaystoneTeleportContext (Waystones): one planned teleport: who, where to, who comes along and what it costs.
package net.blay09.mods.waystones.api;

import java.util.List;

import net.blay09.mods.waystones.api.requirement.WarpRequirement;
import net.minecraft.world.entity.Entity;

public interface WaystoneTeleportContext {

    Entity getEntity();

    Waystone getDestination();

    /** Takes another entity (e.g. a pet or mount) along. */
    void addAdditionalEntity(Entity entity);

    List<Entity> getAdditionalEntities();

    WarpRequirement getRequirements();

    void setRequirements(WarpRequirement requirements);

    /** Whether the destination is in another dimension than the entity. */
    boolean isDimensionalTeleport();
}
