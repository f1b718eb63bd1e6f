/*
 * Base for printer data classes, providing a currency conversion of a total by an exchange rate.
 */
package com.solnebex.printer;

import com.solnebex.util.PriceFormatter;

import java.util.Locale;

abstract public class BasePrinterData {

    /**
     * Divides the total by the rate: 10.0 at rate 2.0 gives 5.0, formatted for the French locale.
     * A rate of zero yields Infinity or NaN.
     */
    protected static String calculatePriceInEuro(double totalPrice, double euroExchangeRate) {
        double price = totalPrice / euroExchangeRate;
        return PriceFormatter.getTwoFractionPrice(price, new Locale("fr"));
    }
}
