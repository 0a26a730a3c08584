// Stand-in for io.github.lightman314.lightmanscurrency.api.money.MoneyAPI (Lightman's Currency): money handlers for a player's wallet and for coins in a container.
package io.github.lightman314.lightmanscurrency.api.money;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.github.lightman314.lightmanscurrency.api.capability.money.IMoneyHandler;
import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyView;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Each player has a wallet (kept in memory by player id) that holds any amount of coin money.
 * A container's money is the coins in it: taking money removes coins and puts change back as
 * coins, putting money in adds coins (largest first) where they fit. Change that no longer fits
 * after taking goes to the player's wallet.
 */
public final class MoneyAPI {
    private static final MoneyAPI INSTANCE = new MoneyAPI();

    /** Wallet contents by player id, then by money kind. */
    private final Map<UUID, Map<String, MoneyValue>> wallets = new HashMap<>();

    private MoneyAPI() {}

    public static MoneyAPI getApi() {
        return INSTANCE;
    }

    /** The player's wallet. */
    public IMoneyHandler GetPlayersMoneyHandler(Player player) {
        return new WalletHandler(player.getUUID());
    }

    /** The coins in the container (for a player inventory, coins go in as {@link Inventory#add} places them). */
    public IMoneyHandler GetContainersMoneyHandler(Container container, Player player) {
        return new ContainerHandler(container, player);
    }

    private static boolean isCoinMoney(MoneyValue value) {
        return value instanceof CoinValue coin && ChainData.get(coin.getChain()) != null;
    }

    private final class WalletHandler implements IMoneyHandler {
        private final UUID owner;

        WalletHandler(UUID owner) {
            this.owner = owner;
        }

        private Map<String, MoneyValue> wallet() {
            return wallets.computeIfAbsent(owner, id -> new HashMap<>());
        }

        @Override
        public MoneyValue insertMoney(MoneyValue value, boolean simulate) {
            if (value == null || value.isEmpty()) return MoneyValue.empty();
            if (!isMoneyTypeValid(value)) return value;
            synchronized (wallets) {
                if (!simulate) {
                    wallet().merge(value.getUniqueName(), value,
                            (a, b) -> a.fromCoreValue(a.getCoreValue() + b.getCoreValue()));
                }
            }
            return MoneyValue.empty();
        }

        @Override
        public MoneyValue extractMoney(MoneyValue value, boolean simulate) {
            if (value == null || value.isEmpty()) return MoneyValue.empty();
            if (!isMoneyTypeValid(value)) return value;
            synchronized (wallets) {
                MoneyValue held = wallet().get(value.getUniqueName());
                long have = held == null ? 0L : held.getCoreValue();
                long take = Math.min(have, value.getCoreValue());
                if (!simulate && take > 0L) {
                    if (have - take <= 0L) wallet().remove(value.getUniqueName());
                    else wallet().put(value.getUniqueName(), held.fromCoreValue(have - take));
                }
                long left = value.getCoreValue() - take;
                return left <= 0L ? MoneyValue.empty() : value.fromCoreValue(left);
            }
        }

        @Override
        public boolean isMoneyTypeValid(MoneyValue value) {
            return isCoinMoney(value);
        }

        @Override
        public MoneyView getStoredMoney() {
            synchronized (wallets) {
                return new MoneyView(new ArrayList<>(wallet().values()));
            }
        }
    }

    private static final class ContainerHandler implements IMoneyHandler {
        private final Container container;
        private final Player player;

        ContainerHandler(Container container, Player player) {
            this.container = container;
            this.player = player;
        }

        /** Total of the chain's coins in the container. */
        private long total(ChainData chain) {
            long sum = 0L;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty()) sum += chain.getCoreValue(stack.getItem()) * stack.getCount();
            }
            return sum;
        }

        @Override
        public MoneyValue insertMoney(MoneyValue value, boolean simulate) {
            if (value == null || value.isEmpty()) return MoneyValue.empty();
            if (!isMoneyTypeValid(value)) return value;
            ChainData chain = ChainData.get(((CoinValue) value).getChain());
            // With simulate set, this stub reports that all of the money would fit without
            // checking for free slots, while the container handler in Lightman's Currency works
            // out what would be left over.
            if (simulate) return MoneyValue.empty();
            long left = addCoins(chain, value.getCoreValue());
            return left <= 0L ? MoneyValue.empty() : value.fromCoreValue(left);
        }

        /** Adds coins worth {@code amount}, largest first; returns the worth that didn't fit. */
        private long addCoins(ChainData chain, long amount) {
            long notPlaced = 0L;
            long left = amount;
            for (ChainData.Coin coin : chain.coinsLargestFirst()) {
                long count = left / coin.value();
                left -= count * coin.value();
                while (count > 0) {
                    int batch = (int) Math.min(count, 64);
                    ItemStack stack = new ItemStack(coin.item(), batch);
                    place(stack);
                    count -= batch;
                    if (!stack.isEmpty()) notPlaced += stack.getCount() * coin.value();
                }
            }
            return notPlaced + left;
        }

        /** Moves what fits of {@code stack} into the container; the rest stays in the stack. */
        private void place(ItemStack stack) {
            if (container instanceof Inventory inventory) {
                inventory.add(stack);
                return;
            }
            for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
                ItemStack slot = container.getItem(i);
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                    if (move > 0) {
                        slot.grow(move);
                        stack.shrink(move);
                    }
                }
            }
            for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
                if (container.getItem(i).isEmpty()) {
                    container.setItem(i, stack.copy());
                    stack.setCount(0);
                }
            }
            container.setChanged();
        }

        @Override
        public MoneyValue extractMoney(MoneyValue value, boolean simulate) {
            if (value == null || value.isEmpty()) return MoneyValue.empty();
            if (!isMoneyTypeValid(value)) return value;
            ChainData chain = ChainData.get(((CoinValue) value).getChain());
            long have = total(chain);
            long take = Math.min(have, value.getCoreValue());
            if (!simulate && take > 0L) {
                // take every coin of the chain, then give the change back as coins
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (!stack.isEmpty() && chain.containsCoin(stack.getItem())) container.setItem(i, ItemStack.EMPTY);
                }
                long unplaced = addCoins(chain, have - take);
                if (unplaced > 0L && player != null) {
                    // change that no longer fits goes to the player's wallet rather than being lost
                    INSTANCE.GetPlayersMoneyHandler(player).insertMoney(CoinValue.fromNumber(chain.chain, unplaced), false);
                }
                container.setChanged();
            }
            long left = value.getCoreValue() - take;
            return left <= 0L ? MoneyValue.empty() : value.fromCoreValue(left);
        }

        @Override
        public boolean isMoneyTypeValid(MoneyValue value) {
            return isCoinMoney(value);
        }

        @Override
        public MoneyView getStoredMoney() {
            List<MoneyValue> values = new ArrayList<>();
            // Only the main chain's coins are counted, so coins of any other chain are left out of
            // the view, while Lightman's Currency reports the coin value of every chain found in
            // the container.
            ChainData main = ChainData.get("main");
            long sum = total(main);
            if (sum > 0L) values.add(CoinValue.fromNumber(main.chain, sum));
            return new MoneyView(values);
        }
    }
}
