/*
 * Shows examples one per row in a vertical list. It opens from the grid screen with the grid's
 * loaded items, clicked position, favorites mode, company id and paging state in its arguments, so
 * it continues where the grid stopped. The examples field and the adapter are kept in step: every
 * page answer, removal and mode switch updates both. A row click sends a like request, opens the
 * company or worker screen, or starts the entry activity, depending on the view tapped. On back
 * press the current state goes back to the grid through the host's onActivityResult.
 */
package net.garnetix.fragment.dashboard;

import android.app.Activity;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.dashboard.ExampleListAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.Example;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Paging;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ExampleListFragment extends ChildFragment implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener {
    /**
     * Replaced in onActivityCreated by the list from the arguments, while the adapter gets its own
     * copy, so both must be changed together.
     */
    private ArrayList<Example> examples = new ArrayList<>();
    /**
     * Company id from the bsID argument. A value of 0 means no company; it decides where a
     * company-area click leads and is sent as company_id.
     */
    private int company;
    /**
     * Kept as a field so onBackPressed can report the last visible row.
     */
    private LinearLayoutManager manager;
    private ExampleListAdapter adapter;
    private View fragmentView;
    private Paging paging;
    /**
     * True while only favorites are shown. The toolbar menu switches it, and requests send it as
     * favorites=1 or 0.
     */
    private boolean favorite = false;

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
        adapter = new ExampleListAdapter(createItemClick());
        paging = new Paging(createPagingCallback());
        // Uses the same page size as the grid, whose saved paging state is read just below.
        paging.setLimit(48);

        favorite = getArguments().getBoolean("favorite");

        // Takes over the paging state the grid saved with paging.saveState instead of starting
        // fresh.
        Bundle bundle = getArguments().getBundle("paging");
        paging.readState(bundle);
        setHasOptionsMenu(true);
    }

    private SimpleItemClickListener createItemClick() {
        // One listener serves the whole row. The clicked view's id picks the action, and a click
        // on any other view does nothing.
        return (v, i) -> {
            if (v.getId() == R.id.favorites_count) {
                favorite(i);
            }
            if (v.getId() == R.id.company_area) {
                companyClick(i);
            }
            if (v.getId() == R.id.entry_button) {
                entryClick(i);
            }
        };
    }

    private void companyClick(int i) {
        Example example = examples.get(i);
        // Inside a company, the click opens the worker screen with a Company built from the row
        // plus the worker id. Otherwise it opens the company screen by id and name, without a
        // transition.
        if (company != 0) {
            WorkerWrapper workerWrapper = new WorkerWrapper();
            Bundle bundle = new Bundle();
            bundle.putParcelable("beauty_shop", createInstance(example));
            bundle.putInt("master_id", example.getWorkerId());
            getWrapper().setFragment(workerWrapper, bundle, true);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", example.getCompanyName());
        bundle.putInt("bsID", example.getCompanyId());
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), bundle, true);
    }

    @NonNull
    private Company createInstance(Example example) {
        Company company = new Company();
        company.setId(example.getCompanyId());
        company.setName(example.getCompanyName());
        company.setOrigin(example.getCompanyIcon());
        company.setAddress(example.getAddress());
        Currency currency = getArguments().getParcelable("currency");
        if (currency != null) {
            company.setCurrency(currency);
        }
        company.setMaster(example.isWorker());
        return company;
    }

    private void entryClick(int j) {
        Example example = examples.get(j);
        // Passes the same Company and worker id that the worker screen receives.
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("beauty_shop", createInstance(example));
        intent.putExtra("master_id", examples.get(j).getWorkerId());
        // request code of the entry screen
        getContext().startActivityForResult(intent, 2002);
    }

    private void favorite(int i) {
        // The response listener captures the Example object rather than the index, because the
        // index may point elsewhere once the answer arrives.
        new OkHttpQuery(Queries.like(), createResponse(examples.get(i)), createFavParams(i), null)
                .execute();
    }

    /**
     * Form body for the like request: the example id, and is_master as 1 or 0.
     */
    private RequestBody createFavParams(int i) {
        Example item = examples.get(i);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id", String.valueOf(item.getId()));
        builder.add("is_master", String.valueOf(item.isWorker() ? 1 : 0));
        return builder.build();
    }

    private HttpResponseListener createResponse(Example item) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jObj) throws JSONException {
                // The list may have changed while the request ran, so the item is looked up
                // again; one no longer listed (the mode was switched) is left alone.
                int i = examples.indexOf(item);
                if (i < 0) return;
                // In favorites mode the row is dropped from both lists instead of updated. Paging
                // is told one item is gone, and the empty message appears once nothing is left.
                if (favorite) {
                    ExampleListFragment.this.examples.remove(item);
                    adapter.remove(i);
                    paging.remove();
                    fragmentView.findViewById(R.id.message_view).setVisibility(examples.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // Flips the flag, then adjusts the count by the new state. For example, a
                    // favorite counted at 5 becomes a non-favorite at 4, and a non-favorite at 5
                    // becomes a favorite at 6.
                    item.setFavorite(!item.isFavorite());
                    item.addCount(!item.isFavorite() ? -1 : 1);
                    adapter.notifyItemChanged(i, item);
                }

            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    private Paging.PagingCallback createPagingCallback() {
        return (page, limit) -> {
            // The page and limit passed by Paging are not used here; createParams reads offset and
            // limit from paging itself.
            RequestBody requestBody = createParams();
            new OkHttpQuery(Queries.examples(), createExamplesCallback(), requestBody, fragmentView).execute();
        };
    }

    private HttpResponseListener createExamplesCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Drops answers that arrive after the fragment is detached.
                if (isAdded()) {
                    JSON data = new JSON(response.getJSONObject("data"));
                    ArrayList<Example> examples = new ArrayList<>();
                    JSONArray items = data.getArray("list");
                    for (int i = 0; i < items.size(); i++) {
                        examples.add(new Example(items.getJSONObject(i)));
                    }

                    ExampleListFragment.this.examples.addAll(examples);
                    adapter.addItems(examples);
                    // Parses to (offset != 0 || list not empty) ? GONE : VISIBLE, so the message
                    // shows only on the first page with nothing held. Offset 0 with an empty list
                    // gives VISIBLE; offset 48 with an empty page gives GONE.
                    fragmentView.findViewById(R.id.message_view).setVisibility(paging.getOffset() != 0 ||
                            !ExampleListFragment.this.examples.isEmpty() ? View.GONE : View.VISIBLE);
                    // Called last, after the visibility check has read the offset, with the size
                    // of this page only.
                    paging.updateState(examples.size());
                }
            }

            @Override
            public void onError(String error, int code) {
                // Shows the error view; the retry button's click calls paging.load.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                Garnetix.showToast(error);
            }
        };
    }

    private RequestBody createParams() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("offset", String.valueOf(paging.getOffset()));
        builder.add("limit", String.valueOf(paging.getLimit()));
        builder.add("favorites", String.valueOf(favorite ? 1 : 0));
        builder.add("company_id", String.valueOf(company));
        // The city id is read from stored preferences at request time, so each page uses the
        // currently chosen city.
        builder.add("city_id", String.valueOf(Preferences.getInstance().getCity().getId()));
        return builder.build();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_example_list, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Users who are not signed in get no menu and so cannot switch modes; favorite keeps the
        // value from the arguments.
        if (!Preferences.getInstance().isUserAuthenticated()) {
            return;
        }

        // Routes toolbar clicks to onMenuItemClick.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.examples_menu, menu);
        setupMenu();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The favorite item is the one visible in favorites mode, so clicking it leaves that mode;
        // unfavorite enters it.
        if (item.getItemId() == R.id.favorite) {
            favorite = false;
        }
        if (item.getItemId() == R.id.unfavorite) {
            favorite = true;
        }
        // Both lists are emptied and paging reset before load, so the new mode starts from a fresh
        // paging state with no leftover rows.
        adapter.clear();
        examples.clear();
        paging.reset();
        paging.load();

        setupMenu();
        return false;
    }

    private void setupMenu() {
        Menu menu = getContext().getToolbar().getMenu();
        // Exactly one of the two items is visible: the one that switches to the other mode.
        menu.findItem(R.id.favorite).setVisible(favorite);
        menu.findItem(R.id.unfavorite).setVisible(!favorite);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manager = new LinearLayoutManager(getContext());
        RecyclerView recyclerView = fragmentView.findViewById(R.id.examples);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Rows come from the grid's list, so items already loaded need no request. The adapter
        // receives a copy.
        examples = getArguments().getParcelableArrayList("examples");
        int position = getArguments().getInt("position");
        company = getArguments().getInt("bsID");
        adapter.setItems(new ArrayList<>(examples));
        adapter.setCompany(company != 0);

        // Opens at the row the user tapped in the grid.
        recyclerView.scrollToPosition(position);

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        paging.bindRecyclerView(recyclerView);
    }

    @Override
    public boolean onBackPressed() {

        // Carries everything the grid rebuilds from: paging state, last visible row, mode, and the
        // full list including pages loaded here.
        Intent intent = new Intent();
        intent.putExtra("paging", paging.saveState());
        intent.putExtra("position", manager.findLastVisibleItemPosition());
        intent.putExtra("favorite", favorite);
        intent.putParcelableArrayListExtra("examples", examples);

        // hands the list state back to the grid screen
        getContext().onActivityResult(212223, Activity.RESULT_OK, intent);
        return super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry_button) {
            // Retry asks paging to load again from its current state.
            paging.load();
        }
    }
}
