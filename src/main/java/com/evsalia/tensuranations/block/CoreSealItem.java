/*
 * A nation core in carried form: make stamps a stack with the nation id, a move token and the name
 * as custom data, data reads it back, and useOn hands placement to NationService.placeSeal on the
 * server. The service's boolean answer becomes SUCCESS or FAIL.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.server.NationService;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

/** A nation's core while it is being moved. Using it on a block places the core there. */
public final class CoreSealItem extends Item {

    public CoreSealItem(final Item.Properties props) {
        super(props);
    }

    /** A seal for this nation; the token ties it to the current move. */
    public static ItemStack make(final UUID nationId, final UUID token,
            final String nationName) {
        final CompoundTag tag = new CompoundTag();
        // The keys nation, token and name are the ones readers of data must use.
        tag.putUUID("nation", nationId);
        tag.putUUID("token", token);
        tag.putString("name", nationName);
        final ItemStack stack = new ItemStack(TensuraNations.CORE_SEAL.get());
        // Stored as CUSTOM_DATA, the component data reads back.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** A copy of the seal's data, empty when it has none. */
    public static CompoundTag data(final ItemStack stack) {
        final CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a copy, so changing the result leaves the stack as it is; a stack without
        // the component yields an empty tag rather than null.
        return custom == null ? new CompoundTag() : custom.copyTag();
    }

    @Override
    public InteractionResult useOn(final UseOnContext ctx) {
        // Only the server with a ServerPlayer places the core. A null player fails; otherwise
        // the vanilla use runs. The service takes the seal from the stack itself.
        if (!(ctx.getLevel() instanceof ServerLevel level)
                || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return ctx.getPlayer() == null
                    ? InteractionResult.FAIL
                    : super.useOn(ctx);
        }
        // A false from the service shows as FAIL; what happens to the held stack is left to the
        // service.
        return NationService.placeSeal(player, level, ctx)
                ? InteractionResult.SUCCESS
                : InteractionResult.FAIL;
    }
}
