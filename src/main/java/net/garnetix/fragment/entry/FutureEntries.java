/*
 * Shows the user's upcoming entries, fetched from the server as one list and kept in the inherited
 * entries list and adapter. A row tap opens EntryFragment for that entry, and a row's popup offers
 * move, retry or cancel; cancel first stores the tapped entry. Results from those screens return
 * through onActivityResult. There each request code deletes an entry, merges new entries, replaces
 * a moved entry or reloads the whole list.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.dialog.CancelEntryDialog;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FutureEntries extends AbsEntries {

    /**
     * The entry the cancel dialog asks about; a push may move its row while the dialog is open.
     */
    private Entry entryToCancel;

    @Override
    protected void itemClick(int position) {
        Bundle bundle = new Bundle();
        // past is true here, which makes EntryFragment show its move and cancel buttons.
        bundle.putBoolean("past", true);
        bundle.putParcelable("entry", entries.get(position));

        getWrapper().setFragment(new EntryFragment(), bundle, true);
    }

    @Override
    protected void popupClick(View v) {
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.getMenuInflater().inflate(R.menu.future_entries_item_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(createPopupClick());
        menu.show();
    }

    private PopupMenu.OnMenuItemClickListener createPopupClick() {
        return item -> {
            if (item.getItemId() == R.id.move) {
                runMove();
                return true;
            }
            if (item.getItemId() == R.id.retry) {
                runRepeat();
                return true;
            }
            if (item.getItemId() == R.id.cancel_entry) {
                showCancelDialog();
                return true;
            }
            // Unknown items return false, leaving the click unhandled by this listener.
            return false;
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private HttpResponseListener createEntriesQuery() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Each answer replaces the whole list from data.records. The adapter is updated
                // only while the fragment is visible; a hidden fragment keeps the new data in
                // entries for queryEntriesData to show later.
                JSON json = new JSON(response.getJSONObject("data"));

                readEntries(json);
                if (isVisible()) {
                    adapter.setEntries(entries);
                    if (!isAdded() || fragmentView == null)
                        return;
                    emptyEntries.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage, int code) {
                // Without an attached view there is nowhere to show the error, so it is dropped.
                if (!isAdded() || fragmentView == null)
                    return;
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void readEntries(JSON json) {
        JSONArray jsonArray = json.getArray("records");
        // Clearing first means each answer replaces the list; an empty records array leaves it
        // empty.
        entries.clear();
        for (int i = 0; i < jsonArray.size(); i++)
            entries.add(new Entry(jsonArray.getJSONObject(i)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // emptyEntries must be found before putContent, because the answer handler sets its
        // visibility.
        setupRecyclerView();
        adapter.setShowStatus(false);
        emptyEntries = fragmentView.findViewById(R.id.no_entries);

        putContent();
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.future_visit_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void showCancelDialog() {
        // clickedPosition must still point at the row whose menu was opened. The entry is saved so
        // that the later delete does not depend on that position.
        Entry entry = entryToCancel = entries.get(clickedPosition);
        CancelEntryDialog dialog = new CancelEntryDialog();
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.cancel_entry_message, entry.getCompany().getName(), DateUtil.createUIDate(entry.getTimeBegin())));
        dialog.show(getChildFragmentManager(), "CancelEntryDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 333 matches EntryFragment.DELETE_CODE. The entry removed is the one the dialog showed.
        if (requestCode == EntryFragment.DELETE_CODE)
            runDeleting(entryToCancel);

        if (requestCode == EntriesFragment.ENTRIES_CODE) {
            // A result can arrive before the view and adapter exist, or come back empty, as from a
            // screen closed with Back. The returned entries are then dropped.
            if (!isInit() || data == null || data.getParcelableArrayListExtra("super") == null)
                return;
            ArrayList<Entry> entries = data.getParcelableArrayListExtra("super");
            for (Entry entry : entries)
                addEntryToNeededPosition(entry);
        }
        // 1220 returns from a move and 2002 from a retry; a retry reloads the whole list.
        if (requestCode == 1220)
            onUpdateCodeReceived(data);
        if (requestCode == 2002)
            update();
    }

    /**
     * Replaces the entry whose id matches the returned one, or appends it if none does, then
     * re-sorts and refreshes the adapter. With ids 4 and 7 listed and a returned entry 7, the old
     * 7 is removed, the new one added and the list sorted again.
     */
    private void onUpdateCodeReceived(Intent data) {
        if (data == null)
            return;
        Bundle bundle = data.getExtras();
        if (bundle == null)
            return;
        Entry newEntry = bundle.getParcelable("entry");
        if (newEntry == null)
            return;
        Entry toRemove = null;
        for (Entry e : entries) {
            if (newEntry.getId() == e.getId()) {
                toRemove = e;
                break;
            }
        }
        if (toRemove != null)
            entries.remove(toRemove);
        entries.add(newEntry);
        sortByDateOther(entries, true);
        adapter.setEntries(entries);
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    public void putContent() {
        // Signed-out users trigger no request, and the list stays as it is.
        if (!Preferences.getInstance().isUserAuthenticated())
            return;
        queryEntriesData();
    }

    private void queryEntriesData() {
        // Entries kept by this instance are shown again without a request; only an empty list
        // triggers the server query.
        if (!entries.isEmpty()) {
            fragmentView.findViewById(R.id.future_visit_list).setVisibility(View.VISIBLE);
            adapter.setEntries(entries);
        } else update();
    }

    @Override
    public void update() {
        // Each call fetches the full list with the stored token.
        new OkHttpQuery(Queries.getUserRecords(Preferences.getInstance().getToken()), createEntriesQuery(), fragmentView).execute();
    }

    @Override
    public boolean isInit() {
        // Both the view and the adapter must exist before a returned entry can be placed.
        return fragmentView != null && adapter != null;
    }

    @Override
    public void checkForUpdate() {
        // Always reloads, with no check of the entries already held.
        update();
    }
}
