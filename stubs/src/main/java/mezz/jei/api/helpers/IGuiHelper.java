// Stand-in for mezz.jei.api.helpers.IGuiHelper (JEI): makes drawables for categories.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {

    /** A 16×16 drawable showing the stack. */
    IDrawable createDrawableItemStack(ItemStack stack);
}
