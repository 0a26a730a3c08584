/*
 * Cancels the use action of an item class named only by string, so that class's own code for the
 * use action never runs. The server tells the player to use /sethome and /home instead. @Pseudo
 * with require = 0 lets the game load when that class or its use method is absent.
 */
package com.evsalia.tensuranations.mixin.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disables using Inventory Pets' Pet House item and points the player to /sethome and /home. */
@Pseudo
@Mixin(targets = "com.inventorypets.pets.petHouse", remap = false)
public abstract class PetHouseMixin {

    /**
     * Injecting at HEAD and setting a return value ends the original method before any of its code
     * runs.
     */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true, require = 0)
    private void tensura_nations$noTeleport(Level level, Player player, InteractionHand hand,
                                            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        // The message is sent only from the server, so it appears once; passing true shows it
        // above the hotbar rather than in chat.
        if (!level.isClientSide) {
            player.displayClientMessage(Component.literal(
                    "§eThe Pet House no longer teleports. Use §f/sethome§e and §f/home§e instead."), true);
        }
        // Both sides return fail with the held stack, so neither client nor server treats the use
        // as successful.
        cir.setReturnValue(InteractionResultHolder.fail(player.getItemInHand(hand)));
    }
}
