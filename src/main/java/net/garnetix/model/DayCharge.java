package net.garnetix.model;

/**
 * A day of the calendar that can be chosen. Its presence as a key of CalendarModel is all that
 * counts.
 */
public class DayCharge {
}
