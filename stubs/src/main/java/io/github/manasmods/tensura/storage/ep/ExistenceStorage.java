// Stand-in for io.github.manasmods.tensura.storage.ep.ExistenceStorage (Tensura): the IExistence of one living entity, kept in its persistent data.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Reads and writes the values in the entity's persistent data under {@value #KEY}, so they are
 * saved and loaded with the entity. The first time an entity is asked, it starts full: magicule,
 * aura and spiritual health at its {@code MAX_MAGICULE}, {@code MAX_AURA} and
 * {@code MAX_SPIRITUAL_HEALTH} attribute values (0 where it lacks the attribute); mobs start
 * nameable, players not.
 */
public class ExistenceStorage implements IExistence {
    public static final String KEY = "tensura:existence";

    private final LivingEntity owner;
    private boolean dirty;

    public ExistenceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    private CompoundTag tag() {
        CompoundTag data = owner.getPersistentData();
        if (!data.contains(KEY)) {
            CompoundTag fresh = new CompoundTag();
            fresh.putDouble("Magicule", attribute(TensuraAttributes.MAX_MAGICULE));
            fresh.putDouble("Aura", attribute(TensuraAttributes.MAX_AURA));
            fresh.putDouble("SpiritualHealth", attribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            fresh.putBoolean("Nameable", !(owner instanceof Player));
            data.put(KEY, fresh);
        }
        return data.getCompound(KEY);
    }

    private double attribute(Holder<Attribute> attribute) {
        AttributeInstance instance = owner.getAttribute(attribute);
        return instance == null ? 0 : instance.getValue();
    }

    @Override public double getEP() { return getMagicule() + getAura(); }

    @Override public double getMagicule() { return tag().getDouble("Magicule"); }
    @Override public void setMagicule(double magicule) { tag().putDouble("Magicule", magicule); }

    @Override public double getAura() { return tag().getDouble("Aura"); }
    @Override public void setAura(double aura) { tag().putDouble("Aura", aura); }

    @Override public double getSpiritualHealth() { return tag().getDouble("SpiritualHealth"); }
    @Override public void setSpiritualHealth(double value) { tag().putDouble("SpiritualHealth", value); }

    @Override public int getSoulPoints() { return tag().getInt("SoulPoints"); }
    @Override public void setSoulPoints(int value) { tag().putInt("SoulPoints", value); }

    @Override public int getHumanKill() { return tag().getInt("HumanKill"); }
    @Override public void setHumanKill(int value) { tag().putInt("HumanKill", value); }

    @Override
    public String getName() {
        CompoundTag tag = tag();
        return tag.contains("Name") ? tag.getString("Name") : null;
    }

    @Override
    public void setName(String name) {
        if (name == null) tag().remove("Name");
        else tag().putString("Name", name);
    }

    @Override public boolean isNameable() { return tag().getBoolean("Nameable"); }
    @Override public void setNameable(boolean value) { tag().putBoolean("Nameable", value); }

    @Override public boolean isTrueDemonLord() { return tag().getBoolean("TrueDemonLord"); }
    @Override public void setTrueDemonLord(boolean value) { tag().putBoolean("TrueDemonLord", value); }

    @Override public boolean isDemonLordSeed() { return tag().getBoolean("DemonLordSeed"); }
    @Override public void setDemonLordSeed(boolean value) { tag().putBoolean("DemonLordSeed", value); }

    @Override public boolean isTrueHero() { return tag().getBoolean("TrueHero"); }
    @Override public void setTrueHero(boolean value) { tag().putBoolean("TrueHero", value); }

    @Override public boolean isHeroEgg() { return tag().getBoolean("HeroEgg"); }
    @Override public void setHeroEgg(boolean value) { tag().putBoolean("HeroEgg", value); }

    @Override public boolean isBlessed() { return tag().getBoolean("Blessed"); }
    @Override public void setBlessed(boolean value) { tag().putBoolean("Blessed", value); }

    @Override public void markDirty() { dirty = true; }

    /** True after {@link #markDirty()} until {@link #clearDirty()}. */
    public boolean isDirty() { return dirty; }

    public void clearDirty() { dirty = false; }
}
