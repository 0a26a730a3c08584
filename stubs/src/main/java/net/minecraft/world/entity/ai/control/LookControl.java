// Stand-in for net.minecraft.world.entity.ai.control.LookControl (Minecraft): turns a mob's head and body to face a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float maxYRotChange, float maxXRotChange) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), maxYRotChange, maxXRotChange);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity, 10.0F, 40.0F);
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    /** Faces the point right away (there is no turning over ticks here). */
    public void setLookAt(double x, double y, double z, float maxYRotChange, float maxXRotChange) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = true;
        double dx = x - mob.getX();
        double dy = y - mob.getEyeY();
        double dz = z - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Both limits are ignored; the game turns only the head, by at most these amounts per
        // tick.
        if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            float pitch = (float) -(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG);
            mob.setYHeadRot(yaw);
            mob.setYRot(yaw);
            mob.setXRot(pitch);
        }
    }

    public boolean isLookingAtTarget() {
        // Stays true from the first setLookAt on; the game's flag is a countdown of ticks.
        return lookAtCooldown;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }
}
