/*
 * Base for the entry list pages hosted by EntriesFragment. It keeps the loaded entries, mirrors
 * them into an EntryAdapter, and turns row clicks and the retry and catalog buttons into calls,
 * while subclasses supply loading, refreshing and click handling through the abstract methods.
 * Entry changes arrive through onActivityResult as INSERT, DELETE or UPDATE with a parcelled
 * entry, and are applied by removing and re-adding so the list stays sorted by start time.
 * Deletion runs the other way: runDeleting hands the id to the parent EntriesFragment, whose
 * server call ends in deleteItem.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

import net.garnetix.R;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.EntryAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Entry;

public abstract class AbsEntries extends ChildFragment implements View.OnClickListener {

    /**
     * Request codes for entry changes, shared with EntriesFragment, which forwards a change to a
     * tab by calling that tab's onActivityResult with one of them.
     */
    public static final int UPDATE = 112;
    public static final int INSERT = 113;
    public static final int DELETE = 114;

    protected ArrayList<Entry> entries = new ArrayList<>();
    protected EntryAdapter adapter;
    protected View fragmentView;
    protected View emptyEntries;
    /**
     * Set by every row click. runRepeat and runMove act on this position, so they refer to the
     * most recently clicked row.
     */
    protected int clickedPosition;

    protected abstract void update();
    protected abstract void checkForUpdate();
    protected abstract void itemClick(int position);
    protected abstract void popupClick(View view);
    protected abstract boolean isInit();

    /**
     * Called by EntriesFragment after the server has removed the entry; the empty view appears
     * once the last row is gone.
     */
    public void deleteItem(long entryId) {
        removeEntry(entryId);
        if (entries.isEmpty()) {
            emptyEntries.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, before any view exists; onActivityResult returns early while it is
        // still null.
        adapter = new EntryAdapter(createEntryClick());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return fragmentView = inflater.inflate(R.layout.fragment_entries, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.catalog_button).setOnClickListener(this);
    }

    private SimpleItemClickListener createEntryClick() {
        return (v, position) -> {
            clickedPosition = position;

            // A tap on an ImageView inside the row opens the popup, and any other view in the row
            // opens the entry.
            if (v instanceof ImageView) {
                popupClick(v);
            } else {
                itemClick(position);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Retry hides the error view before asking the subclass to reload.
        if (v.getId() == R.id.retry_button) {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            update();
        }

        if (v.getId() == R.id.catalog_button) {
            getContext().selectMenuItem(DrawerActivity.CATALOG);
        }
    }

    public void runDeleting(Entry entry) {
        Intent intent = new Intent();
        intent.putExtra("entry_id", entry.getId());

        // The deletion itself runs in EntriesFragment, which receives MANUALLY_DELETE with this
        // entry id, sends the removal request and on success calls deleteItem on the first tab.
        getWrapper().sendResultToTarget(EntriesFragment.class, EntriesFragment.MANUALLY_DELETE, -1, intent);
    }

    public void runRepeat() {
        Entry entry = entries.get(clickedPosition);
        startRetryEntry(entry);
    }

    public void runMove() {
        Entry entry = entries.get(clickedPosition);
        startMoveEntry(entry);
    }

    public void startRetryEntry(Entry entry) {
        int worker_id = entry.getWorkerID();

        Intent i = new Intent(getContext(), EntryActivity.class);
        i.putExtra("master_id", worker_id);
        i.putParcelableArrayListExtra("services", entry.getServices());
        i.putExtra("beauty_shop", entry.getCompany());
        i.putExtra("create_mode", EntryActivity.RETRY_MODE);
        // Started from the activity, so the result with code 2002 goes to the activity rather than
        // to this fragment.
        getActivity().startActivityForResult(i, 2002);
    }

    public void startMoveEntry(Entry entry) {
        int worker_id = entry.getWorkerID();

        Intent i = new Intent(getContext(), EntryActivity.class);
        i.putExtra("entry_id", entry.getId());
        i.putExtra("master_id", worker_id);
        i.putExtra("services", entry.getServices());
        i.putExtra("beauty_shop", entry.getCompany());
        i.putExtra("create_mode", EntryActivity.MOVE_MODE);
        // Code 1220 also comes back to the activity; EntriesFragment forwards results with 1220 to
        // the first tab.
        getActivity().startActivityForResult(i, 1220);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (adapter == null) {
            return;
        }
        // Entry pushes also reach the tabs straight from the activity with only an id and a type;
        // those are left to EntriesFragment, which fetches the entry and passes it on.
        if (data == null || data.getParcelableExtra("entry") == null) {
            return;
        }

        if (requestCode == INSERT) {
            Entry entry = data.getParcelableExtra("entry");
            addEntryToNeededPosition(entry);
        }

        if (requestCode == DELETE) {
            Entry entry = data.getParcelableExtra("entry");
            removeEntry(entry.getId());
        }

        // Remove first: addEntryToNeededPosition skips ids already present, so without it the
        // changed entry would never replace the old one.
        if (requestCode == UPDATE) {
            Entry entry = data.getParcelableExtra("entry");
            removeEntry(entry.getId());
            addEntryToNeededPosition(entry);
        }
    }

    protected void addEntryToNeededPosition(Entry entry) {
        // Duplicate ids are ignored, so a repeated insert leaves the list unchanged.
        if (alreadyContains(entry.getId())) {
            return;
        }
        entries.add(entry);
        // FutureEntries sorts soonest first and other pages latest first; example: entries at
        // 10:00 and 09:00 give 09:00, 10:00 in FutureEntries and 10:00, 09:00 elsewhere.
        sortByDateOther(entries, this instanceof FutureEntries);
        adapter.setEntries(entries);
    }

    private boolean alreadyContains(long entry_id) {
        for (Entry e : entries) {
            if (e.getId() == entry_id) {
                return true;
            }
        }
        return false;
    }

    /**
     * ascending=true sorts ascending by start time; false sorts descending.
     */
    protected void sortByDateOther(ArrayList<Entry> entries, boolean ascending) {
        Collections.sort(entries, (entry, entry2) -> {
            if (ascending) {
                return entry.getTimeBegin().compareTo(entry2.getTimeBegin());
            }
            return entry2.getTimeBegin().compareTo(entry.getTimeBegin());
        });
    }

    private void removeEntry(long entry_id) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.getId() == entry_id) {
                // Only the first matching row is removed, and the adapter is refreshed even when
                // no id matched.
                entries.remove(entry);
                break;
            }
        }
        adapter.setEntries(entries);
    }

    public void clear() {
        // Empties only the backing list and does not touch the adapter.
        entries.clear();
    }

    @Override
    public WrapperFragment getWrapper() {
        // Entry pages use the wrapper of their parent, so they must be children of an
        // EntriesFragment, which getParent casts to.
        return getParent().getWrapper();
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    public EntriesFragment getParent() {
        return (EntriesFragment) getParentFragment();
    }
}
