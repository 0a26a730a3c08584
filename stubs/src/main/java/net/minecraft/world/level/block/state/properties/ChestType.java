// Stand-in for net.minecraft.world.level.block.state.properties.ChestType (Minecraft): single or double chest half.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Lacks Minecraft's getOpposite, which swaps LEFT and RIGHT.
 */
public enum ChestType implements StringRepresentable {
    SINGLE,
    LEFT,
    RIGHT;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
