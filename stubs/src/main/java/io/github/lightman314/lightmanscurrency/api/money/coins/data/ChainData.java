// Stand-in for io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData (Lightman's Currency): a coin chain: its coins and what each is worth.
package io.github.lightman314.lightmanscurrency.api.money.coins.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.github.lightman314.lightmanscurrency.common.core.ModItems;
import net.minecraft.world.item.Item;

/**
 * A chain of coins. The "main" chain: copper 1 (c), iron 10 (i), gold 100 (g), emerald 1000 (e),
 * diamond 10000 (d), netherite 100000 (n), in copper.
 */
public final class ChainData {

    /** A coin of the chain: its item, its worth in the chain's smallest coin and its short letter. */
    public record Coin(Item item, long value, String initial) {}

    private static ChainData main;

    public final String chain;
    private final List<Coin> coins;

    public ChainData(String chain, List<Coin> coins) {
        this.chain = chain;
        List<Coin> sorted = new ArrayList<>(coins);
        sorted.sort((a, b) -> Long.compare(a.value(), b.value()));
        this.coins = Collections.unmodifiableList(sorted);
    }

    /** The chain with that id, or null. */
    public static synchronized ChainData get(String chain) {
        if (!"main".equals(chain)) return null;
        if (main == null) {
            main = new ChainData("main", List.of(
                    new Coin(ModItems.COIN_COPPER, 1L, "c"),
                    new Coin(ModItems.COIN_IRON, 10L, "i"),
                    new Coin(ModItems.COIN_GOLD, 100L, "g"),
                    new Coin(ModItems.COIN_EMERALD, 1_000L, "e"),
                    new Coin(ModItems.COIN_DIAMOND, 10_000L, "d"),
                    new Coin(ModItems.COIN_NETHERITE, 100_000L, "n")));
        }
        return main;
    }

    /** What one {@code item} coin is worth, 0 if it is not a coin of this chain. */
    public long getCoreValue(Item item) {
        for (Coin coin : coins) if (coin.item() == item) return coin.value();
        return 0L;
    }

    public boolean containsCoin(Item item) {
        return getCoreValue(item) > 0L;
    }

    /** Coins from the smallest up. */
    public List<Coin> coins() {
        return coins;
    }

    public List<Coin> coinsLargestFirst() {
        List<Coin> out = new ArrayList<>(coins);
        Collections.reverse(out);
        return out;
    }
}
