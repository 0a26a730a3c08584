// Stand-in for net.minecraft.world.level.storage.WorldData (Minecraft): the world's saved properties; only its folder name is asked for here.
package net.minecraft.world.level.storage;

public interface WorldData {
    /** The world's name (its folder name). */
    String getLevelName();
}
