/*
 * Shows the archive of past entries page by page. Paging, bound to the list, calls back with a
 * limit and offset, and each answer appends its records to entries before updating the paging
 * state. A row tap opens EntryFragment with past false, which hides move and cancel there, and the
 * popup offers only a repeat. Clearing the archive goes through DeleteDialog; its result starts
 * the clear request, and on success the list and adapter are emptied.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Paging;

import org.json.JSONException;
import org.json.JSONObject;

public class PastEntries extends AbsEntries {
    /**
     * Created in onCreate, so it exists before onActivityCreated binds it and before onResume
     * reads its offset.
     */
    private Paging paging;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume using the current paging offset and limit. At offset 0 the
        // first page is already asked for by paging, bound when the view was created.
        if (paging.getOffset() != 0) update();
    }

    @Override
    protected void itemClick(int position) {
        Bundle bundle = new Bundle();
        // false hides the move and cancel buttons in EntryFragment.
        bundle.putBoolean("past", false);
        bundle.putParcelable("entry", entries.get(position));

        getWrapper().setFragment(new EntryFragment(), bundle, true);
    }

    @Override
    protected void popupClick(View v) {
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.getMenuInflater().inflate(R.menu.past_entries_item_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(popupMenuItemClick());
        menu.show();
    }

    private PopupMenu.OnMenuItemClickListener popupMenuItemClick() {
        return item -> {
            if (item.getItemId() == R.id.past_repeat_entries) {
                runRepeat();
                return true;
            }
            return false;
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback takes limit then offset, while getPastRecords takes offset then limit.
        // fragmentView is read when a page is requested, not when the lambda is made.
        paging = new Paging((limit, offset) -> new OkHttpQuery(Queries.getPastRecords(Preferences.getInstance().getToken(), offset, limit), createEntriesQuery(), fragmentView).execute());
    }

    private HttpResponseListener createEntriesQuery() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Answers that arrive after the fragment is detached are ignored.
                if (!isAdded())
                    return;
                JSON json = new JSON(response.getJSONObject("data"));
                readPastEntries(json);

                // The whole entries list is handed to the adapter after each page.
                adapter.addEntries(entries);
            }

            @Override
            public void onError(String errorMessage, int code) {
                if (fragmentView == null)
                    return;
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    public void showClearDialog() {
        DeleteDialog dialog = new DeleteDialog();
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.hint_clear_archive));
        dialog.show(getChildFragmentManager(), "DeleteDialog");
    }

    private HttpResponseListener createClearArchiveListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                entries.clear();
                adapter.clear();
                // After a successful clear the list is empty, so the empty label always shows.
                emptyEntries.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String errorMessage, int code) {
                Garnetix.showToast(errorMessage);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DELETE_RESULT is the code the clear confirmation returns. The request is sent with the
        // activity and the clearing_archive label.
        if (requestCode == DeleteDialog.DELETE_RESULT)
            new OkHttpQuery(Queries.clearArchive(), getContext(), createClearArchiveListener(), null, Garnetix.getStr(R.string.clearing_archive)).execute();
    }

    private void readPastEntries(JSON json) {
        // Only the adapter is cleared; entries keeps earlier pages and the new records are
        // appended, so after pages of 20 and 5 it holds 25.
        adapter.clear();
        JSONArray jsonArray = json.getArray("records");
        for (int i = 0; i < jsonArray.size(); i++)
            entries.add(new Entry(jsonArray.getJSONObject(i)));

        emptyEntries.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();

        // Passes the number of records in this page, or 0 when the page was empty.
        paging.updateState(jsonArray.size());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView recyclerView = fragmentView.findViewById(R.id.future_visit_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setShowStatus(true);

        emptyEntries = fragmentView.findViewById(R.id.no_entries);

        // For signed-out users paging is never bound, so no page is requested.
        if (!Preferences.getInstance().isUserAuthenticated())
            return;
        paging.bindRecyclerView(recyclerView);

        // Entries kept by this instance are shown again at once.
        if (!entries.isEmpty()) {
            fragmentView.findViewById(R.id.future_visit_list).setVisibility(View.VISIBLE);
            adapter.setEntries(entries);
        }
    }

    @Override
    public void update() {
        // Reloads the page at the current offset and limit.
        new OkHttpQuery(Queries.getPastRecords(Preferences.getInstance().getToken(), paging.getOffset(), paging.getLimit()), createEntriesQuery(), fragmentView).execute();
    }

    @Override
    public boolean isInit() {
        // Only the view is required, unlike FutureEntries, which also needs the adapter.
        return fragmentView != null;
    }

    @Override
    public void checkForUpdate() {
        // paging is null until onCreate has run.
        if (paging == null)
            return;
        // Resets paging and empties the list and the adapter; no request is sent here.
        paging.reset();
        entries.clear();
        adapter.clear();

        if (adapter == null)
            return;

        adapter.notifyDataSetChanged();
    }
}
