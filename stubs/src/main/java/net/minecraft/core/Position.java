// Stand-in for net.minecraft.core.Position (Minecraft): a point with double coordinates (Vec3 is one).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
