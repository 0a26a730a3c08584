/*
 * Using a letter from either hand calls MailService.readLetter on the server with that hand,
 * leaving any change to the letter to the service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.MailService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A letter from the post. Using it opens it, or shows who a sealed letter is for. */
public final class LetterItem extends Item {

    public LetterItem(final Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level,
            final Player player, final InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            MailService.readLetter(serverPlayer, hand);
        }
        // Success on both sides so the client swings too; the stack is read after the service ran,
        // so any change it made to the hand is kept.
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }
}
