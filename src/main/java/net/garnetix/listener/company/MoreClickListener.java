/*
 * Company widget callback for its "more" action; the widget is identified by its tag.
 */
package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;

public interface MoreClickListener extends DashboardEvent {
    void onMoreClick(String widgetTag);
}
