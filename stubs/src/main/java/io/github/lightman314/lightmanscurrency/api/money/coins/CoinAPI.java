// Stand-in for io.github.lightman314.lightmanscurrency.api.money.coins.CoinAPI (Lightman's Currency): tells coins apart and finds their chain.
package io.github.lightman314.lightmanscurrency.api.money.coins;

import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import net.minecraft.world.item.ItemStack;

public final class CoinAPI {
    private static final CoinAPI INSTANCE = new CoinAPI();

    private CoinAPI() {}

    public static CoinAPI getApi() {
        return INSTANCE;
    }

    /** Whether the stack is a coin; there are no side chains here, so the flag changes nothing. */
    public boolean IsCoin(ItemStack stack, boolean allowSideChains) {
        return ChainDataOfCoin(stack) != null;
    }

    /** The chain the coin belongs to, or null if the stack is no coin. */
    public ChainData ChainDataOfCoin(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // Only the "main" chain is ever checked in this stub, while Lightman's Currency looks the
        // item up among all of its loaded chains.
        ChainData main = ChainData.get("main");
        return main.containsCoin(stack.getItem()) ? main : null;
    }
}
