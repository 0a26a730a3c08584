/*
 * Server-side right-clicks go to MailService.useMailbox with the player and mailbox position;
 * sneaking is ignored and removal calls no service.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.MailService;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Posts letters and hands out mail. */
public final class MailboxBlock extends ServiceBlock {

    public MailboxBlock() {
        super(BlockBehaviour.Properties.of().strength(2.0f),
                (player, pos, sneaking) -> MailService.useMailbox(player, pos),
                null);
    }
}
