// Stand-in for net.minecraft.world.level.block.state.properties.PistonType (Minecraft): normal or sticky piston arm.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum PistonType implements StringRepresentable {
    DEFAULT,
    STICKY;

    /** "normal" or "sticky", as in block state strings. */
    @Override
    public String getSerializedName() {
        return this == DEFAULT ? "normal" : name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
