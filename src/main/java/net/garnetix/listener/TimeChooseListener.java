package net.garnetix.listener;

/**
 * Events of the rows of the one-time list. Position is the row (MultiEntry) index; the time may be
 * in AM/PM form on a 12-hour device.
 */
public interface TimeChooseListener {

    void onTimeChoose(String day, String time, int position);

    void onAddClicked(int position);

    void onHeaderClicked(int position);

    void onDeleteClicked(int position);
}
