/*
 * Shows a company's reviews in a paged strip with an average rating, an add-review button and a
 * more button. It keeps the list, rating and count in step when a review is added or deleted
 * elsewhere. Callers set count and the average, then setModel fills the list and copies count into
 * the rating. onBindView wires the adapter, rating views, visibility and clicks. onActivityResult
 * edits the list and rating, then refreshes visibility and the rating display.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.review.ReviewPagerAdapter;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.fragment.review.ReviewsFragment;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.company.ReviewClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Rating;
import net.garnetix.model.Review;

public class ReviewsWidget extends DashboardWidget implements View.OnClickListener {

    private final ArrayList<Review> reviews = new ArrayList<>();
    /**
     * The rating starts at value 0 with count 0. setRating sets the average and setModel copies
     * the widget count into it, so setCount must come before setModel.
     */
    private final Rating rating = new Rating(0.0F, 0);
    private RatingBar ratingBar;
    private TextView ratingText;
    private ReviewPagerAdapter adapter;

    public ReviewsWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_company_reviews, parent, true);
        final ViewPager pagerReviews = view.findViewById(R.id.reviews_pager);
        // The add-review text is recoloured with the second accent colour for one app id only.
        if (Garnetix.getAppId().equals("garnetix.medway")) {
            ((TextView) view.findViewById(R.id.add_review)).setTextColor(Garnetix.getClr(R.color.theme_accent_2));
        }
        view.findViewById(R.id.add_review).setOnClickListener(this);
        pagerReviews.setAdapter(adapter = new ReviewPagerAdapter(createItemClick()));
        ratingBar = view.findViewById(R.id.rating_bar);
        ratingText = view.findViewById(R.id.rating);
        // Side padding with clipToPadding turned off lets the neighbouring pages show at the
        // edges. The page margin keeps the pages apart.
        pagerReviews.setClipToPadding(false);
        final int pagerMargin = (int) Garnetix.getDimen(R.dimen.horizontal_margin);
        pagerReviews.setPageMargin((int) Garnetix.getDimen(R.dimen.small_margin));
        pagerReviews.setPadding(pagerMargin, 0, pagerMargin, 0);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof ReviewClickListener) {
                    final ReviewClickListener listener = (ReviewClickListener) event;
                    // A review item has two tap targets. Tapping the layout passes the position,
                    // and tapping the delete icon passes the review at that position.
                    if (view.getId() == R.id.ll_review_layout)
                        listener.onItemClicked(position);
                    if (view.getId() == R.id.iv_delete)
                        listener.onDeleteClicked(this.reviews.get(position));
                }

            }
        };
    }

    /**
     * Returns the first CollectionClickListener in events, or null if there is none. onBindView
     * passes the result to the adapter, so setEvents must be called before onBindView.
     */
    private CollectionClickListener getAlbumClick() {
        for (DashboardEvent event : events) {
            if (event instanceof CollectionClickListener) {
                return (CollectionClickListener) event;
            }
        }
        return null;
    }

    @Override
    public void onBindView() {
        this.adapter.setAlbumClick(getAlbumClick());
        setupRating();
        setupVisibility();
        setupCount();
        getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
        adapter.setItems(this.reviews);
    }

    private void setupVisibility() {
        // With no reviews, the pager and rating area are hidden. The more button shows only while
        // fewer reviews are loaded than count, for example 3 of 7.
        getContainerView().findViewById(R.id.reviews_pager).setVisibility(this.reviews.isEmpty() ? GONE : VISIBLE);
        getContainerView().findViewById(R.id.rating_area).setVisibility(this.reviews.isEmpty() ? GONE : VISIBLE);
        getContainerView().findViewById(R.id.more_button).setVisibility(this.reviews.size() < count ? VISIBLE : GONE);
    }

    private void setupRating() {
        ratingBar.setRating(rating.getValue());
        ratingText.setText(rating.getFormatRating());
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // 8: a review was deleted, 88: a review was added
        switch (requestCode) {
            case ReviewsFragment.DELETE_REVIEW: {
                onDeleteCodeReceived(data);
                break;
            }
            case AddReviewFragment.ADD_REVIEW_CODE: {
                onAddCodeReceived(data);
                break;
            }
        }
        // This runs for every request code, including unknown ones, so the views are refreshed
        // even when nothing changed.
        setupVisibility();
        setupRating();
    }

    private void onDeleteCodeReceived(Intent data) {
        final Review review = data.getParcelableExtra("review");
        for (int position = 0; position < reviews.size(); position++) {
            final Review listed = reviews.get(position);
            // When the id matches, the review is removed from the list and the adapter, its rating
            // is subtracted from the average, and count goes down by one.
            if (review.getId() == listed.getId()) {
                reviews.remove(listed);
                adapter.setItems(this.reviews);
                rating.removeRating(review.getRating());
                count--;
                requestLayout();
            }
        }
    }

    private void onAddCodeReceived(Intent data) {
        final Review review = data.getParcelableExtra("review");
        // New reviews are inserted at index 0, so they appear first in the pager. The rating and
        // count grow to match.
        reviews.add(0, review);
        adapter.setItems(this.reviews);
        rating.addRating(review.getRating());
        count++;
        requestLayout();
    }

    @Override
    public void onClick(View view) {
        // The more button goes to MoreClickListener and the add-review button to
        // ReviewClickListener.addReview. Both loops run on every click and check the view id.
        if (view.getId() == R.id.more_button) {
            for (DashboardEvent event : events) {
                if (event instanceof MoreClickListener)
                    ((MoreClickListener) event).onMoreClick(getTag());
            }
        }
        for (DashboardEvent event : events) {
            if (event instanceof ReviewClickListener) {
                final ReviewClickListener listener = (ReviewClickListener) event;
                if (view.getId() == R.id.add_review)
                    listener.addReview();
            }
        }
    }

    @Override
    public void setModel(JSONArray array) {
        for (int position = 0; position < array.size(); position++) {
            final Review review = new Review(array.getJSONObject(position));
            reviews.add(review);
        }
        rating.setCount(this.count);
    }

    @Override
    public void initCallbacks() {

    }

    public void setRating(float avg) {
        this.rating.setValue(avg);
    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.reviews);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getTag() {
        return "ReviewsWidget";
    }

}
