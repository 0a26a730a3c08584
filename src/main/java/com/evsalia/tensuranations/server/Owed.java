package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.data.NationData;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Items owed back to players from a ritual that was cut short: held under a token while pending,
 * and handed back directly or on the player's next login.
 */
public final class Owed {

    private Owed() {
    }

    public static void register() {
        // Anything queued by give while the player was offline arrives on login.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                deliver(player);
            }
        });
    }

    /** Hold items under a token for the given player. */
    public static void hold(MinecraftServer server, String token, UUID ruler, List<ItemStack> items) {
        // Empty lists store nothing and leave the data unchanged.
        if (items.isEmpty()) {
            return;
        }
        NationData data = NationData.get(server);
        data.holdItems(token, ruler, items);
        // Marked dirty so the hold is saved with the world.
        data.setDirty();
    }

    /** Drop the hold stored under a token. */
    public static void release(MinecraftServer server, String token) {
        NationData data = NationData.get(server);
        // Only dirty when a hold was actually stored under this token.
        if (data.releaseHold(token)) {
            data.setDirty();
        }
    }

    /** Return items to a ruler now if online, otherwise enqueue them for their next login. */
    public static void give(MinecraftServer server, UUID ruler, List<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(ruler);
        if (player != null) {
            for (ItemStack item : items) {
                // The caller's stacks are copied rather than inserted; anything that won't fit is
                // dropped at the player's feet.
                ItemStack copy = item.copy();
                if (!player.getInventory().add(copy)) {
                    player.drop(copy, false);
                }
            }
            return;
        }
        NationData data = NationData.get(server);
        // Queued for the next login, which runs deliver.
        data.oweItems(ruler, items);
        data.setDirty();
    }

    static void deliver(ServerPlayer player) {
        NationData data = NationData.get(player.getServer());
        List<ItemStack> owed = data.takeOwed(player.getUUID());
        if (owed.isEmpty()) {
            return;
        }
        // The list has already been taken from the saved data, so it must be saved even if handing
        // it over fails.
        data.setDirty();
        for (ItemStack item : owed) {
            if (!player.getInventory().add(item)) {
                player.drop(item, false);
            }
        }
        player.sendSystemMessage(Component
                .literal("Items from a ritual that was cut short were returned to you.")
                .withStyle(ChatFormatting.GOLD));
    }
}
