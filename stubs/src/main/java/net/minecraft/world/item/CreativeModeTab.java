// Stand-in for net.minecraft.world.item.CreativeModeTab (Minecraft): a tab of the creative inventory; only its registry key is used here.
package net.minecraft.world.item;

/**
 * Empty here, where the game's tab carries a title, an icon and its display items.
 */
public class CreativeModeTab {
}
