/*
 * Charges and pays players in Lightman's Currency, counting only coins of the main chain, with
 * amounts in that chain's core value. Balances are summed over two handlers: the player's own
 * money handler, then one wrapping the inventory. take checks that total before extracting
 * anything and draws from the two in that order. give inserts into the first handler and passes
 * any overflow to the second.
 */
package com.evsalia.tensuranations.compat;

import io.github.lightman314.lightmanscurrency.api.capability.money.IMoneyHandler;
import io.github.lightman314.lightmanscurrency.api.money.MoneyAPI;
import io.github.lightman314.lightmanscurrency.api.money.coins.CoinAPI;
import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Lightman's Currency, main coin chain only. */
public final class LightmansMoney implements Money {

    private static final String CHAIN = "main";

    private static MoneyValue value(long amount) {
        // The amount is read as core value, the chain's smallest unit.
        return CoinValue.fromNumber(CHAIN, amount);
    }

    private static List<IMoneyHandler> sources(ServerPlayer player) {
        return List.of(
                MoneyAPI.getApi().GetPlayersMoneyHandler(player),
                MoneyAPI.getApi().GetContainersMoneyHandler(player.getInventory(), player));
    }

    /** Only the main chain's money counts. */
    private static long stored(IMoneyHandler handler) {
        // The unique name of a one-unit main-chain value selects that chain's entry in the stored
        // money, so money from other chains is ignored. A missing or empty entry counts as 0.
        MoneyValue money = handler.getStoredMoney().valueOf(value(1).getUniqueName());
        return money == null || money.isEmpty() ? 0L : money.getCoreValue();
    }

    @Override
    public long carried(ServerPlayer player) {
        long total = 0L;
        for (IMoneyHandler handler : sources(player)) total += stored(handler);
        return total;
    }

    @Override
    public boolean take(ServerPlayer player, long amount) {
        // A zero or negative amount succeeds without touching either source.
        if (amount <= 0L) return true;
        List<IMoneyHandler> sources = sources(player);
        long available = 0L;
        for (IMoneyHandler handler : sources) available += stored(handler);
        // Check before touching anything.
        if (available < amount) return false;
        long need = amount;
        for (IMoneyHandler handler : sources) {
            if (need <= 0L) break;
            // Example: to take 150 from a wallet of 100 and an inventory of 80, this pulls 100
            // from the wallet, then 50 from the inventory.
            long pull = Math.min(need, stored(handler));
            if (pull <= 0L) continue;
            MoneyValue leftover = handler.extractMoney(value(pull), false);
            // The returned value is treated as the part that could not be removed, so need only
            // drops by what actually came out.
            long left = leftover == null || leftover.isEmpty() ? 0L : leftover.getCoreValue();
            need -= pull - left;
        }
        if (need > 0L) {
            // The sources came up short: put back what came out.
            give(player, amount - need);
            return false;
        }
        return true;
    }

    @Override
    public long takeAll(ServerPlayer player) {
        long amount = carried(player);
        // take re-reads both sources and can still fail, in which case 0 is returned rather than
        // the carried amount.
        return amount > 0L && take(player, amount) ? amount : 0L;
    }

    @Override
    public void give(ServerPlayer player, long amount) {
        if (amount <= 0L) return;
        // Prefer the wallet, put the rest into the inventory.
        MoneyValue overflow = MoneyAPI.getApi().GetPlayersMoneyHandler(player).insertMoney(value(amount), false);
        if (overflow != null && !overflow.isEmpty()) {
            MoneyAPI.getApi().GetContainersMoneyHandler(player.getInventory(), player).insertMoney(overflow, false);
        }
    }

    @Override
    public long valueOf(ItemStack stack) {
        // A coin from another chain, or any non-coin stack, is worth 0.
        if (stack.isEmpty() || !CoinAPI.getApi().IsCoin(stack, false)) return 0L;
        ChainData data = CoinAPI.getApi().ChainDataOfCoin(stack);
        if (data == null || !CHAIN.equals(data.chain)) return 0L;
        return data.getCoreValue(stack.getItem()) * stack.getCount();
    }

    @Override
    public String format(long amount) {
        // Amounts at or below zero print as "0" instead of going through the coin formatter.
        return amount <= 0L ? "0" : value(amount).getString();
    }
}
