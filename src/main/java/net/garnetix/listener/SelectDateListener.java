package net.garnetix.listener;

/**
 * A day was picked in CalendarDialog, in millis.
 */
public interface SelectDateListener {
    void onSelectDate(long dateMillis);
}
