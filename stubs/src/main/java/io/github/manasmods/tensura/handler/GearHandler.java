// Stand-in for io.github.manasmods.tensura.handler.GearHandler (Tensura): gives gear its EP component.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class GearHandler {
    private GearHandler() {}

    /** Starts the stack's existence as gear: a stack without EP gets EP 0. Empty stacks are left alone. */
    public static void initiateGearExistence(Level level, ItemStack stack) {
        if (stack.isEmpty() || stack.has(TensuraDataComponents.EP.get())) return;
        stack.set(TensuraDataComponents.EP.get(), 0.0);
    }
}
