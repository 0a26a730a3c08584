// Stand-in for net.minecraft.commands.arguments.coordinates.Coordinates (Minecraft): parsed x/y/z that resolve against a command source's position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    default BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 pos = getPosition(source);
        return new BlockPos((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
    }

    boolean isXRelative();

    boolean isYRelative();

    boolean isZRelative();
}
