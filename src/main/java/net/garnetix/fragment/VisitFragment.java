/*
 * Shows the user's visits from the last month as a list and lets each one be dismissed or
 * reviewed. When the view is ready and the shared visits list is still empty, a request is sent;
 * its answer listener fills that list through parseVisits and hands it to the adapter, or opens
 * the main screen when there is nothing to show. Item clicks from the adapter come back through
 * OnItemClickListener: closing removes the row, while adding a review stores clickedPosition and
 * opens AddReviewFragment with this fragment as target. An OK result from that fragment then
 * closes the stored row.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.StartActivity;
import net.garnetix.adapter.VisitAdapter;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Visit;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitFragment extends Fragment {

    /**
     * Second request code that onActivityResult accepts; an OK result with it also closes the row
     * at clickedPosition.
     */
    public static final int VISIT_CODE = 76;
    private View fragmentView;
    /**
     * Index of the visit whose review screen was opened, read back in onActivityResult to remove
     * that same row.
     */
    private int clickedPosition;
    /**
     * Belongs to the fragment instance rather than its view, so onActivityCreated can reuse it
     * after the view is recreated instead of querying again.
     */
    private final ArrayList<Visit> visits = new ArrayList<>();
    private VisitAdapter visitAdapter;
    private final HttpResponseListener lastVisits = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
            // The answer can arrive after the fragment is detached, when getActivity() would be
            // null; nothing is touched then.
            if (!isAdded()) {
                return;
            }

            // Both arrays sit under "data"; when both are empty there is nothing to list, so the
            // user is sent straight to the main screen.
            final JSON JSONResponse = new JSON(jsonObject.getJSONObject("data"));
            final JSONArray withoutReview = JSONResponse.getArray("withoutReviewLastMonth");
            final JSONArray withReview = JSONResponse.getArray("withReviewLastMonth");
            if (withoutReview.size() == 0 && withReview.size() == 0) {
                if (getActivity() != null) {
                    getContext().startMainScreen();
                }
                return;
            }
            // The splash is hidden only once there are visits to display.
            getActivity().findViewById(R.id.container_splash).setVisibility(View.GONE);
            parseVisits(withoutReview, withReview);
        }

        @Override
        public void onError(String error, int error_code) {
            if (error != null) {
                Garnetix.showToast(error);
            }
            // As for an answer, the views and the logout below need the activity.
            if (!isAdded()) {
                return;
            }
            // Code 666 triggers logout, 999 swaps the content for the error screen, and 5 or 6 for
            // the access-denied screen; the last two first hide the container, toolbar and splash.
            if (error_code == 666) {
                logout();
            }

            if (error_code == 999) {
                getContext().findViewById(R.id.container).setVisibility(View.GONE);
                getContext().getToolbar().setVisibility(View.GONE);
                getContext().findViewById(R.id.container_splash).setVisibility(View.GONE);
                getContext().findViewById(R.id.error_screen).setVisibility(View.VISIBLE);

            }
            if (error_code == 5 || error_code == 6) {
                getContext().findViewById(R.id.container).setVisibility(View.GONE);
                getContext().getToolbar().setVisibility(View.GONE);
                getContext().findViewById(R.id.container_splash).setVisibility(View.GONE);
                getContext().findViewById(R.id.access_denied).setVisibility(View.VISIBLE);

            }
        }
    };

    /**
     * Visits without a review are appended before those with one, e.g. 2 without and 1 with give
     * indices 0 and 1 flagged false and index 2 flagged true. Entries are appended, not replaced,
     * so this relies on the list being empty when the request was made.
     */
    private void parseVisits(JSONArray withoutReview, JSONArray withReview) {
        for (int i = 0; i < withoutReview.size(); i++) {
            final Visit visit = new Visit(withoutReview.getJSONObject(i));
            visit.setWithReview(false);
            visits.add(visit);
        }

        for (int i = 0; i < withReview.size(); i++) {
            final Visit visit = new Visit(withReview.getJSONObject(i));
            visit.setWithReview(true);
            visits.add(visit);
        }
        visitAdapter.setVisits(visits);
    }

    /**
     * Position must be a valid index, otherwise remove throws IndexOutOfBoundsException.
     * notifyItemRemoved lets the item animator animate just that row, and removing the last visit
     * leaves the screen for the main one.
     */
    private void closeItem(int position) {
        if (visits.isEmpty()) {
            return;
        }
        visits.remove(position);
        visitAdapter.notifyItemRemoved(position);

        if (visits.isEmpty()) {
            getContext().startMainScreen();
        }
    }

    /**
     * The target fragment and ADD_REVIEW_CODE route the review screen's result back to
     * onActivityResult here; "bsID" comes from the clicked visit, and the screen is added to the
     * back stack.
     */
    private void startAddReviewFragment(final int position) {
        clickedPosition = position;
        final Bundle bundle = new Bundle();
        final AddReviewFragment addReviewFragment = new AddReviewFragment();
        bundle.putInt("bsID", visits.get(position).getBsID());
        bundle.putBoolean("from_visits", true);
        addReviewFragment.setTargetFragment(this, AddReviewFragment.ADD_REVIEW_CODE);
        getContext().setFragment(addReviewFragment, bundle, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title returns after coming back from the review screen.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.last_vistis));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per instance, not per view, so it outlives view recreation
        // together with the visits list.
        visitAdapter = new VisitAdapter(createItemClick());
    }

    /**
     * Dismissing and confirming both remove the row; only addReview leads elsewhere.
     */
    private OnItemClickListener createItemClick() {
        return new OnItemClickListener() {
            @Override
            public void onCloseListener(View view, int position) {
                closeItem(position);
            }

            @Override
            public void addReview(View view, int position) {
                startAddReviewFragment(position);
            }

            @Override
            public void allOk(View view, int position) {
                closeItem(position);
            }
        };

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_last_visits, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView visitView = fragmentView.findViewById(R.id.visits);
        visitView.setAdapter(visitAdapter);
        visitView.setLayoutManager(new LinearLayoutManager(getContext()));
        visitView.setItemAnimator(new DefaultItemAnimator());
        // A request is made only when no visits are held yet; otherwise the kept list is re-bound
        // to the adapter.
        if (visits.isEmpty()) {
            new OkHttpQuery(Queries.lastVisits(), lastVisits).execute();
        } else {
            visitAdapter.setVisits(visits);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only OK results close a row; any other result leaves the list unchanged.
        if(resultCode == Activity.RESULT_OK && requestCode == AddReviewFragment.ADD_REVIEW_CODE){
            closeItem(clickedPosition);
        }
        if(resultCode == Activity.RESULT_OK && requestCode == VISIT_CODE){
            closeItem(clickedPosition);
        }
    }

    @Override
    public StartActivity getContext() {
        return (StartActivity) getActivity();
    }

    /**
     * On success stored preferences are cleared and a new CookieManager becomes the default
     * handler, dropping session cookies before the main screen opens and this activity finishes.
     */
    private final HttpResponseListener loggingOutListener = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(final JSONObject jsonObject) {
            Preferences.getInstance().clearPreferences();
            CookieHandler.setDefault(new CookieManager());
            getContext().startMainScreen();
            getContext().finish();
        }

        @Override
        public void onError(final String error, final int error_code) {
            if (error != null) {
                Garnetix.showToast(error);
            }
        }
    };

    public interface OnItemClickListener {
        void onCloseListener(View view, int position);

        void addReview(View view, int position);

        void allOk(View view, int position);
    }
    
    public void logout() {
        // Posts the logout form with a progress message bound to the host activity.
        new OkHttpQuery(Queries.loggingOut(), getContext(), loggingOutListener, logoutParams(), Garnetix.getStr(R.string.logging_out)).execute();
    }

    public RequestBody logoutParams() {
        final FormBody.Builder params = new FormBody.Builder();

        // The token is sent only when one is stored; otherwise the form body is empty.
        if (Preferences.getInstance().getToken() != null) {
            params.add("token", Preferences.getInstance().getToken());
        }
        return params.build();
    }
}
