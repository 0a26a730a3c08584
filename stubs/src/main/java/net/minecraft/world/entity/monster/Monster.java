// Stand-in for net.minecraft.world.entity.monster.Monster (Minecraft): a hostile pathfinding mob (the vanilla hostile types are plain Monsters here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob implements Enemy {

    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
