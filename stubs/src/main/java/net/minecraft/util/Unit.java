// Stand-in for net.minecraft.util.Unit (Minecraft): the single "present" value of flag-like components.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
