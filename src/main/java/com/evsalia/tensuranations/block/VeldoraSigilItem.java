/*
 * An offering item whose key serves only its tooltip; a boss altar recognises it by item id
 * through BossAltarEntity.wants, not by the key.
 */
package com.evsalia.tensuranations.block;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * An offering for a boss altar: Milim's and Leon's crystals and Veldora's sigil. The altar whose
 * {@code crystal} names this item takes it to start the summoning (see BossAltarBlock).
 */
public final class VeldoraSigilItem extends Item {

    /** Whose offering this is: "milim", "leon" or "veldora". */
    public final String key;

    public VeldoraSigilItem(final Item.Properties props, final String key) {
        super(props);
        this.key = key;
    }

    @Override
    public void appendHoverText(final ItemStack stack,
            final TooltipContext context, final List<Component> tooltip,
            final TooltipFlag flag) {
        // Capitalises the first letter for display, so "milim" reads "Milim"; key must be
        // non-empty, since charAt(0) throws otherwise.
        final String who = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        tooltip.add(Component.literal("An offering that calls " + who
                + " at a Boss Altar.").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Use the altar while holding it. An "
                + "interrupted summoning gives it back.")
                .withStyle(ChatFormatting.GRAY));
    }
}
