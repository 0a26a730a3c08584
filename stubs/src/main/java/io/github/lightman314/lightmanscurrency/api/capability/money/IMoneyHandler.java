// Stand-in for io.github.lightman314.lightmanscurrency.api.capability.money.IMoneyHandler (Lightman's Currency): something that holds money you can put in and take out.
package io.github.lightman314.lightmanscurrency.api.capability.money;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyView;

public interface IMoneyHandler {

    /**
     * Puts money in.
     *
     * @param simulate only compute, change nothing
     * @return what could not be put in (empty when all went in)
     */
    MoneyValue insertMoney(MoneyValue value, boolean simulate);

    /**
     * Takes money out.
     *
     * @param simulate only compute, change nothing
     * @return what could not be taken (empty when all was taken)
     */
    MoneyValue extractMoney(MoneyValue value, boolean simulate);

    /** Whether this handler takes that kind of money. */
    boolean isMoneyTypeValid(MoneyValue value);

    /** The money held. */
    MoneyView getStoredMoney();
}
