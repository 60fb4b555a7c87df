/*
 * Shows examples in a three-column grid that grows page by page through Paging. Each page request
 * carries offset, limit, favorites mode, company and city. Tapping any cell hands the whole loaded
 * list, the tapped position, the mode, company, currency and paging state to ExampleListFragment.
 * When that screen goes back, onActivityResult with code 212223 replaces the list, mode and paging
 * here and sets needChangePosition. onActivityCreated then puts that list into the adapter and,
 * after a delay, scrolls to the returned position.
 */
package net.garnetix.fragment.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.dashboard.ExamplesGridAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Example;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Paging;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamplesFragment extends ChildFragment implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener {
    private int company;
    private ExamplesGridAdapter adapter;
    private Paging paging;
    /**
     * Source for the list screen's rows; replaced wholesale by the list it returns.
     */
    private ArrayList<Example> examples = new ArrayList<>();
    private boolean favorite;
    private View fragmentView;
    /**
     * Set by onActivityResult and read only in onActivityCreated, which clears it only after
     * scrolling.
     */
    private boolean needChangePosition = false;
    /**
     * Position returned by the list screen, its last visible row, used as the scroll target.
     */
    private int clicked = 0;

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.example_collection));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ExamplesGridAdapter(createItemClickListener());
        paging = new Paging(createPagingCallback());
        // 48 splits evenly over three columns, 16 rows, so full pages fill whole rows.
        paging.setLimit(48);
        setHasOptionsMenu(true);
    }

    private SimpleItemClickListener createItemClickListener() {
        return (v, i) -> {
            Bundle bundle = new Bundle();
            // The list itself goes into the bundle together with the paging state, so the list
            // screen starts with every item loaded so far.
            bundle.putParcelableArrayList("examples", examples);
            bundle.putInt("position", i);
            bundle.putBoolean("favorite", favorite);
            bundle.putInt("bsID", company);
            bundle.putBundle("paging", paging.saveState());
            // Currency is forwarded from this fragment's own arguments and may be null.
            bundle.putParcelable("currency", getArguments().getParcelable("currency"));
            getWrapper().setFragment(new ExampleListFragment(), bundle, true);
        };
    }

    private Paging.PagingCallback createPagingCallback() {
        // Paging's page and limit arguments are ignored; createParams reads both from paging.
        return (page, limit) -> executeQuery();
    }

    private void executeQuery() {
        new OkHttpQuery(Queries.examples(), createExamplesCallback(), createParams(), fragmentView).execute();
    }

    private HttpResponseListener createExamplesCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Answers that arrive once the fragment is no longer added are skipped.
                if (isAdded()) {
                    JSON data = new JSON(response.getJSONObject("data"));
                    ArrayList<Example> examples = new ArrayList<>();
                    JSONArray items = data.getArray("list");
                    for (int i = 0; i < items.size(); i++) {
                        examples.add(new Example(items.getJSONObject(i)));
                    }

                    ExamplesFragment.this.examples.addAll(examples);
                    adapter.addItems(examples);
                    // Evaluates as (offset != 0 || list not empty) ? GONE : VISIBLE, read before
                    // updateState. An empty first page at offset 0 shows the message; an empty
                    // later page at offset 48 does not.
                    fragmentView.findViewById(R.id.message_view).setVisibility(paging.getOffset() != 0 ||
                            !ExamplesFragment.this.examples.isEmpty() ? View.GONE : View.VISIBLE);
                    paging.updateState(examples.size());
                }
            }

            @Override
            public void onError(String error, int code) {
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                Garnetix.showToast(error);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!Preferences.getInstance().isUserAuthenticated()) {
            return;
        }

        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.examples_menu, menu);
        setupMenu();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.favorite) {
            favorite = false;
        }
        if (item.getItemId() == R.id.unfavorite) {
            favorite = true;
        }
        adapter.clear();
        examples.clear();
        paging.reset();
        paging.load();

        setupMenu();
        return false;
    }

    private void setupMenu() {
        Menu menu = getContext().getToolbar().getMenu();
        menu.findItem(R.id.favorite).setVisible(favorite);
        menu.findItem(R.id.unfavorite).setVisible(!favorite);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // state returned by the list screen on back press
        if (requestCode == 212223) {
            // Reads everything the list screen saved: its paging state, last visible row, mode and
            // full list.
            Bundle bundle = data.getBundleExtra("paging");
            clicked = data.getIntExtra("position", 0);
            favorite = data.getBooleanExtra("favorite", false);
            // Replaces the list rather than merging, so it includes pages loaded on the list
            // screen. The adapter receives it only in onActivityCreated.
            examples = data.getParcelableArrayListExtra("examples");
            needChangePosition = true;
            paging.readState(bundle);
        }
    }

    private RequestBody createParams() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("offset", String.valueOf(paging.getOffset()));
        builder.add("company_id", String.valueOf(company));
        builder.add("limit", String.valueOf(paging.getLimit()));
        builder.add("favorites", String.valueOf(favorite ? 1 : 0));
        builder.add("city_id", String.valueOf(Preferences.getInstance().getCity().getId()));
        return builder.build();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_examples, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.examples);
        // Three cells per row, matching the page size of 48.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
        // Company id is read here, so requests sent before this point carry company_id 0.
        company = getArguments().getInt("bsID");

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        paging.bindRecyclerView(recyclerView);
        // The adapter gets a copy of the current list: empty on first start, or the list returned
        // from the list screen.
        adapter.setItems(new ArrayList<>(examples));
        if (needChangePosition) {
            // The check and scroll run 300 ms after the view is built. An empty list shows the
            // message and returns with the flag still set, so no scroll happens.
            fragmentView.postDelayed(() -> {
                fragmentView.findViewById(R.id.message_view).setVisibility(examples.isEmpty() ?
                        View.VISIBLE : View.GONE);
                if (examples.isEmpty()) {
                    return;
                }
                recyclerView.smoothScrollToPosition(clicked);
                needChangePosition = false;
            }, 300);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry_button) {
            // Retry sends the query directly with the current paging offset instead of going
            // through paging.load.
            executeQuery();
        }
    }
}
