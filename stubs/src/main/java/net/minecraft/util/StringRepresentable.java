// Stand-in for net.minecraft.util.StringRepresentable (Minecraft): a value with a stable lower-case name for saving and block state properties.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
