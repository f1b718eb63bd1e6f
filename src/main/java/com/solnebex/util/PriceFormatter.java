package com.solnebex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats prices for screens and printouts. Whole prices are grouped by thousands with spaces
 * ("12 500"), which formatThousandSeparetedToNormal strips again before parsing.
 */
public class PriceFormatter {

    public static String getIntegerPrice(double price) {
        // Round first, then group: 12499.6 gives "12 500" and -1234.4 gives "-1 234".
        String digits = String.valueOf(Math.abs(Math.round(price)));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        // The sign comes from the rounded value, so -0.4 gives "0", not "-0".
        return (Math.round(price) < 0 ? "-" : "") + sb;
    }

    /**
     * Cash amounts are rounded to the nearest 5 before they are shown.
     */
    public static String getIntegerRoundedPrice(double price) {
        return getIntegerPrice(roundToNearest5(price));
    }

    public static int getIntegerPriceInInt(Double price) {
        // A null price throws NullPointerException on unboxing.
        return (int) Math.round(price);
    }

    public static String getTwoFractionPrice(double price) {
        // new BigDecimal(double) takes the exact binary value, so 1.005 gives "1.00", not "1.01".
        return new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String getTwoFractionPrice(double price, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(price);
    }

    /** A bill not paid yet has no paid amount (null), which stays null. */
    public static Double roundToNearest5(Double value) {
        // 12.4 / 5 = 2.48 rounds to 2, giving 10.0; 12.5 / 5 = 2.5 rounds to 3, giving 15.0.
        return value == null ? null : Math.round(value / 5) * 5.0;
    }

    public static Double roundNumericValue(Double value) {
        return value == null ? null : (double) Math.round(value);
    }

    public static String formatThousandSeparetedToNormal(String value) {
        // Strips ordinary whitespace plus the no-break and narrow no-break spaces that locale
        // formats use as group separators.
        return value.replaceAll("[\\s\u00a0\u202f]", "");
    }
}
