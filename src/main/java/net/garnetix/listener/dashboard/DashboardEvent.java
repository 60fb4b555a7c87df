package net.garnetix.listener.dashboard;

/**
 * Marker for the callbacks handed to every company widget. A widget calls those of the types it
 * knows.
 */
public interface DashboardEvent {
}
