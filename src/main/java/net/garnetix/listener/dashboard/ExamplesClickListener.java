/*
 * Company widget callback for opening the work examples, with no arguments.
 */
package net.garnetix.listener.dashboard;

public interface ExamplesClickListener extends DashboardEvent {
    void onExamplesClick();
}
