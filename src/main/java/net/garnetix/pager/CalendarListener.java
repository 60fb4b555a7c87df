package net.garnetix.pager;

/**
 * Events of CalendarChooseView: a selectable day tapped (millis of that day) and the shown month
 * changed (Calendar month, 0-based, and year).
 */
public interface CalendarListener {

    void onSelectDate(long date);

    void onChangeMonth(int month, int year);
}
