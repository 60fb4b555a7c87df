/*
 * Company widget callbacks for reviews: adding one, deleting a given review, or tapping a row by
 * position.
 */
package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Review;

public interface ReviewClickListener extends DashboardEvent {
    void addReview();

    void onDeleteClicked(Review review);

    void onItemClicked(int position);
}
