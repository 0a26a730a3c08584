// Stand-in for io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData (Lightman's Currency): a coin chain: its coins and what each is worth.
package io.github.lightman314.lightmanscurrency.api.money.coins.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.github.manasmods.tensura.registry.item.TensuraItems;
import net.minecraft.world.item.Item;

/**
 * A chain of coins. The "main" chain holds Tensura's coins, as a server with both mods sets it up:
 * bronze 1 (b), silver 100 (s), gold 10000 (g), stellar gold 1000000 (sg), in bronze.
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
        // Any id other than "main" gives null in this stub, because the one chain is built in
        // code, while Lightman's Currency builds its chains from its configuration.
        if (!"main".equals(chain)) return null;
        if (main == null) {
            main = new ChainData("main", List.of(
                    new Coin(TensuraItems.BRONZE_COIN, 1L, "b"),
                    new Coin(TensuraItems.SILVER_COIN, 100L, "s"),
                    new Coin(TensuraItems.GOLD_COIN, 10_000L, "g"),
                    new Coin(TensuraItems.STELLAR_GOLD_COIN, 1_000_000L, "sg")));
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
