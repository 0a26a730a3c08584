// Stand-in for net.minecraft.world.entity.MobCategory (Minecraft): the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * Unlike the game, no spawn cap, persistence flag or despawn distances are kept.
 */
public enum MobCategory {
    MONSTER("monster", false),
    CREATURE("creature", true),
    AMBIENT("ambient", true),
    AXOLOTLS("axolotls", true),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", true),
    WATER_CREATURE("water_creature", true),
    WATER_AMBIENT("water_ambient", true),
    MISC("misc", true);

    private final String name;
    private final boolean friendly;

    MobCategory(String name, boolean friendly) {
        this.name = name;
        this.friendly = friendly;
    }

    public String getName() {
        return name;
    }

    public String getSerializedName() {
        return name;
    }

    public boolean isFriendly() {
        return friendly;
    }
}
