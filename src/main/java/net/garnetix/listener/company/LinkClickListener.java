/*
 * Company widget callback for a tapped link, passed as a string.
 */
package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;

public interface LinkClickListener extends DashboardEvent {
    void onLinkClicked(String link);
}
