package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;

/**
 * An item of a company widget was tapped. widgetTag is the widget's getTag(), id the item's id.
 */
public interface ItemClickListener extends DashboardEvent {
    void onItemClicked(int id, String widgetTag);
}
