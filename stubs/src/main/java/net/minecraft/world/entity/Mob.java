// Stand-in for net.minecraft.world.entity.Mob (Minecraft): a living entity with a target, navigation, look control, persistence and no-AI flags (no AI runs).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean leftHanded;
    private Entity leashHolder;
    private MobSpawnType spawnType;
    private PathNavigation navigation;
    private LookControl lookControl;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Posts LivingChangeTargetEvent; a cancelled event keeps the old target. */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        this.target = event.getNewAboutToBeSetTarget();
    }

    public PathNavigation getNavigation() {
        if (navigation == null) {
            navigation = new PathNavigation(this, level());
        }
        return navigation;
    }

    public LookControl getLookControl() {
        if (lookControl == null) {
            lookControl = new LookControl(this);
        }
        return lookControl;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean isLeftHanded() {
        return leftHanded;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        // broadcast is ignored; the game sends the leash change to clients when it is set.
        this.leashHolder = holder;
    }

    public void dropLeash(boolean broadcast, boolean dropItem) {
        // Both flags are ignored, so no lead item is ever dropped, unlike the game.
        this.leashHolder = null;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    /** Readies a new mob: remembers why it was spawned; returns the group data unchanged. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        SpawnGroupData groupData) {
        // The game also adds a random follow-range bonus and makes one mob in twenty left-handed;
        // neither happens here.
        this.spawnType = spawnType;
        return groupData;
    }

    /** Hits the target for the ATTACK_DAMAGE attribute. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        // Always false, so distance never despawns a mob here; the game's default is true.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
