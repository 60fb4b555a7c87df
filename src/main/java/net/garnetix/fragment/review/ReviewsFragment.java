/*
 * Shows a company's reviews in a paged list with sticky headers, keeping the user's own reviews in
 * a separate list. Paging asks onNextPartNeed for each page, and each answer appends to reviews
 * and the adapter and may replace myReviews. Taps either open AddReviewFragment or start a delete:
 * deleteClick stores the position and shows DeleteDialog, whose DELETE_RESULT sends the removal
 * request. Results of adds and deletes also arrive through onActivityResult, which keeps reviews,
 * myReviews and the adapter in step.
 */
package net.garnetix.fragment.review;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.review.ReviewAdapter;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.Review;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.Paging;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsFragment extends ChildFragment implements Paging.PagingCallback {
    /**
     * Code under which a removed review is sent to the activity; onActivityResult also handles it
     * here.
     */
    public static final int DELETE_REVIEW = 8;
    /**
     * All loaded reviews in server order. The list survives view recreation, so initContent can
     * refill the adapter from it.
     */
    private final ArrayList<Review> reviews = new ArrayList<>();
    private Paging paging;
    private ReviewAdapter reviewAdapter;
    private int companyID;
    private View fragmentView;
    private RecyclerView reviewView;
    /**
     * Reviews from the "myReviews" field; only the first one is passed to the adapter through
     * setMyReview.
     */
    private ArrayList<Review> myReviews = new ArrayList<>();
    /**
     * Adapter position of the last delete tap, read when DeleteDialog answers.
     */
    private int clicked;

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.reviews));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paging = new Paging(this);
        // Paging and the adapter are created once per fragment instance and reused when the view
        // is rebuilt.
        reviewAdapter = new ReviewAdapter(createReviewClickListener(), createAlbumClick());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_reviews, container, false);
        return fragmentView;
    }

    private CollectionClickListener createAlbumClick() {
        return (position, images) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("clicked_pos", position);
            bundle.putParcelableArrayList("images_list", images);
            // Opens the album at the tapped image of that review.
            getWrapper().setFragment(new AlbumFragment(), bundle, true);
        };
    }

    private SimpleItemClickListener createReviewClickListener() {
        return (view, clicked) -> {
            // The invite button adds a review; any other view reported by the adapter is treated
            // as a delete request.
            if (view.getId() == R.id.invite_button) {
                addReview();
            } else {
                deleteClick(clicked);
            }
        };
    }

    private void addReview() {
        // Does nothing when checkAuth returns false. The company id is passed on as "bsID", which
        // AddReviewFragment requires.
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) return;
        Bundle bundle = new Bundle();
        bundle.putInt("bsID", getArguments().getInt("bsID"));
        getWrapper().setFragment(new AddReviewFragment(), bundle, true);
    }

    private void deleteClick(int clicked) {
        this.clicked = clicked;
        DeleteDialog dialog = new DeleteDialog();
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.hint_delete_review));
        dialog.show(getChildFragmentManager(), "DeleteDialog");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reviewView = fragmentView.findViewById(R.id.reviews);
        reviewView.setLayoutManager(new LinearLayoutManager(getContext()));
        reviewView.setAdapter(reviewAdapter);
        // The sticky headers decorate the same adapter, and the observer clears their cache after
        // each full change so the headers match the new items.
        StickyRecyclerHeadersDecoration headers = new StickyRecyclerHeadersDecoration(reviewAdapter);
        reviewView.addItemDecoration(headers);
        reviewAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headers.invalidateHeaders();
            }
        });
        companyID = getArguments().getInt("bsID");
        // Refills the list from already loaded data before paging is bound.
        initContent();
        paging.bindRecyclerView(reviewView);
    }

    private void setupEmptyVisibility() {
        // The empty notice depends on reviews alone, whatever myReviews holds.
        fragmentView.findViewById(R.id.no_reviews).setVisibility(reviews.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNextPartNeed(int limit, int offset) {
        new OkHttpQuery(Queries.getReviews(companyID, limit, offset), createReviewsResponse(), fragmentView).execute();
    }

    private void initContent() {
        // After the view is rebuilt, reviews still holds earlier pages, so they are shown again.
        // On first creation the list is empty and nothing happens here.
        if (!reviews.isEmpty()) {
            fragmentView.findViewById(R.id.reviews_area).setVisibility(View.VISIBLE);
            reviewView.setVisibility(View.VISIBLE);
            reviewAdapter.setItems(reviews);
            reviewAdapter.setMyReview(!(myReviews.isEmpty()) ? myReviews.get(0) : null);
        }
    }

    private HttpResponseListener createReviewsResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // Answers that arrive after the fragment is removed are dropped.
                if (!isAdded()) return;
                JSON data = new JSON(answer.getJSONObject("data"));

                ArrayList<Review> newItems = new ArrayList<>();
                JSONArray array = data.getArray("reviews");

                // A missing "reviews" array counts as an empty page: paging is given 0 and the
                // empty notice is shown.
                if (array == null) {
                    paging.updateState(newItems.size());
                    fragmentView.findViewById(R.id.no_reviews).setVisibility(View.VISIBLE);
                    return;
                }

                for (int i = 0, size = array.size(); i < size; i++) {
                    newItems.add(new Review(array.getJSONObject(i)));
                }

                // New reviews are appended to the full list and given to the adapter as added
                // items only, so earlier rows stay.
                reviews.addAll(newItems);

                setupEmptyVisibility();
                if (data.contains("myReviews")) {
                    parseMyReviews(data);
                }
                reviewAdapter.addItems(newItems);

                // Checked before updateState for this page. At offset 0 the own review is set and
                // the list scrolls to the "position" argument.
                if (paging.getOffset() == 0) {
                    int position = getArguments().getInt("position");
                    reviewAdapter.setMyReview(!(myReviews.isEmpty()) ? myReviews.get(0) : null);
                    reviewView.scrollToPosition(position);
                }

                paging.updateState(newItems.size());
            }

            @Override
            public void onError(String error, int code) {
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Replaces myReviews rather than adding to it: a page without the field keeps the old list,
     * and a page with it overwrites the list.
     */
    private void parseMyReviews(JSON data) {
        myReviews = new ArrayList<>();
        JSONArray myReviewsArray = data.getArray("myReviews");
        for (int i = 0; i < myReviewsArray.size(); i++) {
            myReviews.add(new Review(myReviewsArray.getJSONObject(i)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked for any of the three codes. When the delete answer has already
        // removed the review, the lookup gives -1 and only the adapter refresh runs.
        if (requestCode == DELETE_REVIEW) {
            deleteReview(((Review) data.getParcelableExtra("review")).getId());
            setupEmptyVisibility();
        }
        if (requestCode == AddReviewFragment.ADD_REVIEW_CODE) {
            Review result = data.getParcelableExtra("review");
            // data is read before the view check, and with no view the new review is dropped.
            if (fragmentView == null) return;

            // The new review goes first in both lists, so setMyReview shows it as the own review.
            reviews.add(0, result);
            myReviews.add(0, result);
            reviewAdapter.setItems(reviews);
            reviewAdapter.setMyReview(!(myReviews.isEmpty()) ? myReviews.get(0) : null);
            setupEmptyVisibility();
        }
        if (requestCode == DeleteDialog.DELETE_RESULT) {
            // Position 0 is the own review slot and the other positions are shifted by one, so a
            // tap at 3 deletes reviews.get(2).
            Review review = (clicked == 0) ? myReviews.get(0) : reviews.get(clicked - 1);
            String line = getString(R.string.removing_review);
            new OkHttpQuery(Queries.removeReview(review.getId()), getContext(),
                    createDeleteReviewResponse(review), null, line).execute();
        }
    }

    private HttpResponseListener createDeleteReviewResponse(final Review review) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // The answer can arrive after the fragment is detached, when there is no activity
                // left to tell.
                if (getContext() == null) return;
                // Removes the review by id from both lists and rebuilds the adapter, then tells
                // the activity with DELETE_REVIEW.
                removeFrom(review, myReviews);
                removeFrom(review, reviews);
                reviewAdapter.setItems(reviews);
                reviewAdapter.setMyReview(!(myReviews.isEmpty()) ? myReviews.get(0) : null);

                Intent back = new Intent();
                back.putExtra("review", review);
                back.putExtra("bsID", getArguments().getInt("bsID"));
                getContext().onActivityResult(DELETE_REVIEW, Activity.RESULT_OK, back);
            }

            @Override
            public void onError(String error, int code) {
                if (error != null) Garnetix.showToast(error);
            }
        };
    }

    private void removeFrom(Review forDelete, ArrayList<Review> items) {
        // Matches by id, so an object with the same id as the one passed is removed; no match
        // leaves the list unchanged.
        int index = findReviewByID(items, forDelete.getId());
        if (index != -1) {
            items.remove(index);
        }
    }

    /**
     * Returns early when the view is gone. Otherwise it removes the same index from the adapter
     * and from reviews, so adapter rows must line up with reviews.
     */
    public void deleteReview(int review_id) {
        if (fragmentView == null) return;

        int index = findReviewByID(reviews, review_id);
        if (index != -1) {
            reviewAdapter.remove(index);
            reviews.remove(index);
        }
        reviewAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan for the first review with this id; returns -1 when there is none or the list is
     * empty.
     */
    private int findReviewByID(List<Review> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
