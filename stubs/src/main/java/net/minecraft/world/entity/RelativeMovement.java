// Stand-in for net.minecraft.world.entity.RelativeMovement (Minecraft): which teleport coordinates are offsets rather than absolute values.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT;

    public static final Set<RelativeMovement> ALL = Set.of(values());
    public static final Set<RelativeMovement> ROTATION = Set.of(X_ROT, Y_ROT);

    public static EnumSet<RelativeMovement> none() {
        return EnumSet.noneOf(RelativeMovement.class);
    }
}
