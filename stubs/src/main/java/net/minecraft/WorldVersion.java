// Stand-in for net.minecraft.WorldVersion (Minecraft): the game version a world is written by.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();

    String getName();

    boolean isStable();
}
