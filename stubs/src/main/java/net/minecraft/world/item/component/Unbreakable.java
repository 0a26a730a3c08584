// Stand-in for net.minecraft.world.item.component.Unbreakable (Minecraft): marks a stack that takes no durability damage.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
