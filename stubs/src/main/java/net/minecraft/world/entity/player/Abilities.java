// Stand-in for net.minecraft.world.entity.player.Abilities (Minecraft): what a player's game mode allows (instant build, flight, invulnerability).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }

    public float getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(float speed) {
        this.walkingSpeed = speed;
    }

    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable);
        a.putBoolean("flying", flying);
        a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild);
        a.putBoolean("mayBuild", mayBuild);
        a.putFloat("flySpeed", flyingSpeed);
        a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (tag.contains("abilities")) {
            CompoundTag a = tag.getCompound("abilities");
            invulnerable = a.getBoolean("invulnerable");
            flying = a.getBoolean("flying");
            mayfly = a.getBoolean("mayfly");
            instabuild = a.getBoolean("instabuild");
            // This stub reads mayBuild and both speeds even when they are absent, so they become
            // false and 0, where Minecraft keeps the current values.
            mayBuild = a.getBoolean("mayBuild");
            flyingSpeed = a.getFloat("flySpeed");
            walkingSpeed = a.getFloat("walkSpeed");
        }
    }
}
