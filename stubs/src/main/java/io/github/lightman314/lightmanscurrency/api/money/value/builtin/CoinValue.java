// Stand-in for io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue (Lightman's Currency): money of a coin chain, in its smallest coin.
package io.github.lightman314.lightmanscurrency.api.money.value.builtin;

import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

/** An amount of a coin chain's money, counted in the chain's smallest coin. */
public final class CoinValue extends MoneyValue {
    private final String chain;
    private final long value;

    private CoinValue(String chain, long value) {
        this.chain = chain;
        this.value = Math.max(0L, value);
    }

    public static CoinValue fromNumber(String chain, long value) {
        return new CoinValue(chain, value);
    }

    public String getChain() {
        return chain;
    }

    @Override public String getUniqueName() { return "coin!" + chain; }
    @Override public long getCoreValue() { return value; }
    @Override public MoneyValue fromCoreValue(long coreValue) { return new CoinValue(chain, coreValue); }

    /** The coins making up the amount, largest first, e.g. "1g5i3c"; "0" when empty. */
    @Override
    public String getString() {
        ChainData data = ChainData.get(chain);
        if (value <= 0L) return "0";
        if (data == null) return Long.toString(value);
        StringBuilder out = new StringBuilder();
        long left = value;
        for (ChainData.Coin coin : data.coinsLargestFirst()) {
            long count = left / coin.value();
            if (count > 0) {
                out.append(count).append(coin.initial());
                left -= count * coin.value();
            }
        }
        return out.toString();
    }
}
