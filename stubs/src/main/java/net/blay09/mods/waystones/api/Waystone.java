// Stand-in for net.blay09.mods.waystones.api.Waystone (Waystones): a placed waystone: id, name, dimension and position.
package net.blay09.mods.waystones.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface Waystone {

    UUID getWaystoneUid();

    /** The name given to the waystone (may be empty). */
    Component getName();

    /** The name to show: the given name, or "Unnamed Waystone" when it has none. */
    Component getEffectiveName();

    ResourceKey<Level> getDimension();

    BlockPos getPos();

    /** False once the waystone was removed. */
    boolean isValid();
}
