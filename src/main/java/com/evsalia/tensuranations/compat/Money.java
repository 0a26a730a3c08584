/*
 * Describes a currency the server charges and pays in, counted in a base unit. ITEMS, the default,
 * counts one configured item in the player's inventory, where each item is worth a configured
 * number of base units. Its helpers re-read the config on every call, so changes take effect at
 * once.
 */
package com.evsalia.tensuranations.compat;

import com.evsalia.tensuranations.Config;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A currency the server charges and pays out in.
 */
public interface Money {

    /**
     * Remove {@code amount}, or return false and leave the player whole.
     */
    boolean take(ServerPlayer payer, long amount);

    /** Take everything the player carries; returns the amount taken. */
    long takeAll(ServerPlayer payer);

    /**
     * The total value the player carries, in base units.
     */
    long carried(ServerPlayer payer);

    /** Hand the player an amount. */
    void give(ServerPlayer player, long amount);

    /** A stack's worth in the base unit, or 0. */
    long valueOf(ItemStack stack);

    /** A readable amount. */
    String format(long amount);

    /** Item currency from the config, emeralds by default. */
    Money ITEMS = new Money() {
        Item item() {
            // The config is read again on each call. An id that cannot be parsed, or that names no
            // registered item, falls back to emeralds.
            ResourceLocation id = ResourceLocation.tryParse(Config.CURRENCY_ITEM.get());
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            return item == null ? Items.EMERALD : item;
        }

        long unit() {
            // Clamped to at least 1, so the divisions in take, give and format never divide by
            // zero.
            return Math.max(1, Config.CURRENCY_VALUE.get());
        }

        int count(ServerPlayer player) {
            int count = 0;
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                // Each inventory slot is scanned, and matching stacks add their counts.
                if (inv.getItem(i).is(item())) count += inv.getItem(i).getCount();
            }
            return count;
        }

        // Removes from slots in index order until the amount is gone. It does not check the total,
        // so callers compare against count first.
        void remove(ServerPlayer player, int amount) {
            int left = amount;
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.is(item())) continue;
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }

        @Override
        public boolean take(ServerPlayer player, long amount) {
            // Rounds up to whole items: 25 with a unit of 10 needs 3 items, so the player pays 30
            // and gets no change. A zero amount needs 0 items and succeeds.
            long needed = (amount + unit() - 1) / unit();
            if (count(player) < needed) return false;
            remove(player, (int) needed);
            return true;
        }

        @Override
        public long takeAll(ServerPlayer player) {
            int count = count(player);
            remove(player, count);
            // count is an int, but unit() is a long, so the product is computed as a long.
            return count * unit();
        }

        @Override
        public long carried(ServerPlayer player) {
            return count(player) * unit();
        }

        @Override
        public void give(ServerPlayer player, long amount) {
            // Rounds down to whole items: 25 with a unit of 10 pays 2 items, and the remaining 5
            // is not paid.
            long pay = amount / unit();
            Item item = item();
            // Whatever doesn't fit in the inventory is dropped.
            while (pay > 0) {
                // Items are handed out in batches of at most one default stack, for example 64. If
                // the inventory cannot take the whole batch, whatever is left in out is dropped at
                // the player.
                int batch = (int) Math.min(pay, item.getDefaultMaxStackSize());
                ItemStack out = new ItemStack(item, batch);
                if (!player.getInventory().add(out)) player.drop(out, false);
                pay -= batch;
            }
        }

        @Override
        public long valueOf(ItemStack stack) {
            // The count is widened to long before multiplying, so large stacks and units don't
            // overflow an int.
            return stack.is(item()) ? (long) stack.getCount() * unit() : 0L;
        }

        @Override
        public String format(long amount) {
            // Also rounds down, so 25 with a unit of 10 reads as 2 followed by the item's name.
            return (amount / unit()) + " " + item().getDescription().getString();
        }
    };
}
