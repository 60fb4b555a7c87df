/*
 * Converts time strings between the 24-hour "HH:mm" form and the 12-hour "h:mm a" form, and full
 * "yyyy-MM-dd HH:mm:ss" values to their 12-hour form, all in the default locale. Null, "0" and
 * unparsable input give an empty string; parse failures also print a stack trace.
 */
package net.garnetix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class AmPmUtils {

    private static String patternFullDate = "yyyy-MM-dd HH:mm:ss";
    private static String patternFullDateWithMarker = "yyyy-MM-dd h:mm:ss a";
    private static String patternFullHourMin = "HH:mm";
    private static String patternHourMinMarker = "h:mm a";

    public static String convertToAmPm(String time) {
        String out = "";
        if (time != null && !"0".equals(time)) {
            // Formatters are made per call, so no SimpleDateFormat instance, which is not
            // thread-safe, is shared between threads.
            SimpleDateFormat format24 = new SimpleDateFormat(patternFullHourMin, Locale.getDefault());
            SimpleDateFormat format12 = new SimpleDateFormat(patternHourMinMarker, Locale.getDefault());
            // A space marks input already in 12-hour form, which is returned unchanged; otherwise
            // "15:05" becomes "3:05 PM" in an English locale.
            if (time.contains(" ")) return time;
            try {
                Date formatTime = Objects.requireNonNull(format24.parse(time));
                out = format12.format(formatTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Reverse of convertToAmPm: "3:05 PM" becomes "15:05", and input without a space is returned
     * unchanged as already 24-hour.
     */
    public static String convertFromAmPm(String time) {
        String out = "";
        if (time != null && !"0".equals(time)) {
            if (!time.contains(" ")) return time;
            SimpleDateFormat format12 = new SimpleDateFormat(patternHourMinMarker, Locale.getDefault());
            SimpleDateFormat format24 = new SimpleDateFormat(patternFullHourMin, Locale.getDefault());
            try {
                // The marker must match the default locale's am/pm text, or parsing fails and an
                // empty string is returned.
                Date formatTime = Objects.requireNonNull(format12.parse(time));
                out = format24.format(formatTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * No space check here: a value such as "yyyy-MM-dd 14:30:00" becomes "yyyy-MM-dd 2:30:00 PM",
     * while a value already holding a marker still parses by its leading fields.
     */
    public static String convertToAmPmDate(String date) {
        String out = "";
        if (date != null && !"0".equals(date)) {
            SimpleDateFormat format24 = new SimpleDateFormat(patternFullDate, Locale.getDefault());
            SimpleDateFormat format12 = new SimpleDateFormat(patternFullDateWithMarker, Locale.getDefault());
            try {
                Date formatTime = Objects.requireNonNull(format24.parse(date));
                out = format12.format(formatTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return out;
    }


}
