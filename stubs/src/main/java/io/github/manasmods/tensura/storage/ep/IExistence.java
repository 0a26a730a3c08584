// Stand-in for io.github.manasmods.tensura.storage.ep.IExistence (Tensura): a living entity's existence values (magicule, aura, EP, name, awakenings).
package io.github.manasmods.tensura.storage.ep;

/**
 * What Tensura keeps about a living entity's existence. EP (existence points) is the entity's
 * magicule plus its aura.
 */
public interface IExistence {

    double getEP();

    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    int getSoulPoints();

    void setSoulPoints(int soulPoints);

    int getHumanKill();

    void setHumanKill(int humanKill);

    /** The name Tensura gave the entity, or null if unnamed. */
    String getName();

    void setName(String name);

    boolean isNameable();

    void setNameable(boolean nameable);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean value);

    boolean isDemonLordSeed();

    void setDemonLordSeed(boolean value);

    boolean isTrueHero();

    void setTrueHero(boolean value);

    boolean isHeroEgg();

    void setHeroEgg(boolean value);

    boolean isBlessed();

    void setBlessed(boolean value);

    /** Marks the values for syncing to clients. */
    void markDirty();
}
