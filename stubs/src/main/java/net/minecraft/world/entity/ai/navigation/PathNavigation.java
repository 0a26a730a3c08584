// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft): a move order; with no pathfinding here, a mob whose AI runs is placed at its target at once.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private BlockPos targetPos;
    private boolean inProgress;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Orders a move. A mob with AI arrives at once (facing the way it went); a mob with no AI
     * keeps the order pending, as its navigation never ticks.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = BlockPos.containing(x, y, z);
        speedModifier = speed;
        if (mob.isNoAi()) {
            inProgress = true;
            return true;
        }
        double dx = x - mob.getX();
        double dz = z - mob.getZ();
        float yaw = dx == 0 && dz == 0 ? mob.getYRot() : (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        mob.moveTo(x, y, z, yaw, mob.getXRot());
        inProgress = false;
        // Always true here; the game returns false when no path to the target can be made.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        inProgress = false;
    }

    public boolean isDone() {
        return !inProgress;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }
}
