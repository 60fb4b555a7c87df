package net.garnetix.model;

import java.util.Calendar;

/**
 * A day tab of the schedule. The moment is copied, so the caller may reuse its Calendar.
 */
public class JournalDay {

    private final long millis;

    public JournalDay(Calendar calendar) {
        millis = calendar.getTimeInMillis();
    }

    public long getMillis() {
        return millis;
    }
}
