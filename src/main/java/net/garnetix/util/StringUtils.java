package net.garnetix.util;

import java.text.DecimalFormat;

public class StringUtils {

    /**
     * Money and bonus amounts: thousands grouped, at most two decimals, none for whole numbers,
     * e.g. 1500.5 gives "1 500,5" in Russian.
     */
    public static String getDecimalFormat(double value) {
        return new DecimalFormat("#,##0.##").format(value);
    }
}
