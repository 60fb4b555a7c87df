/*
 * Shows a company's workers grouped by category under sticky headers, with a search box, and lets
 * the user pick one worker (single mode) or several (multiple mode) for a new entry. In multiple
 * mode each tap toggles the worker's ID in the list adapter's selection, opens the action mode and
 * adds or removes an entry on the parent CreateEntryWrapper; the drop-down adapter mirrors the
 * selection and lets picks be removed. Setup in onActivityCreated runs in order: read arguments,
 * sort, copy into the searched list, then bind views and restore the selection from the wrapper's
 * sources. Tap positions index searchedWorkers, which each search rebuilds.
 */
package net.garnetix.fragment.multientry;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.CategoryWorkerAdapter;
import net.garnetix.adapter.multientry.DropDownWorkersAdapter;
import net.garnetix.fragment.ActionModeSelection;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Entry;
import net.garnetix.model.Worker;
import net.garnetix.util.FormatUtils;

public class WorkersFragment extends ActionModeSelection<CategoryWorkerAdapter, DropDownWorkersAdapter> {

    /**
     * Mode values come from the "mode" argument; only SINGLE changes behaviour, so any other
     * value, including a missing argument read as 0, acts as multiple.
     */
    public static final int MULTIPLE = 1;
    public static final int SINGLE = 2;
    /**
     * Full list from the arguments, sorted by category; searchedWorkers is the filtered copy the
     * adapter shows, so adapter positions refer to it, not to this list.
     */
    private ArrayList<Worker> workers;
    private SearchView searchView;
    private int mode = MULTIPLE;
    private ArrayList<Worker> searchedWorkers;
    private View messageLayout;

    public void sortWorkers() {
        // Keeps workers of one category next to each other for the sticky headers; a worker whose
        // category is null makes this sort throw.
        Collections.sort(workers, (lhs, rhs) -> lhs.getCategory().compareTo(rhs.getCategory()));
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_worker));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void onNextClick() {
        ((CreateEntryWrapper) getWrapper()).nextStep();
        destroyManually(false);
    }

    @Override
    protected CategoryWorkerAdapter onCreateAdapter() {
        return new CategoryWorkerAdapter(createItemClick());
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            // The info icon opens the worker's detail screen with the company and worker ID; a tap
            // anywhere else on the row selects the worker.
            switch (view.getId()) {
                case R.id.info_icon:
                    WorkerWrapper wrapper = new WorkerWrapper();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("beauty_shop", getContext().getCompany());
                    // Position indexes searchedWorkers because the adapter holds the filtered
                    // list, so this stays correct while a search is active.
                    bundle.putInt("master_id", searchedWorkers.get(position).getID());
                    getWrapper().setFragment(wrapper, bundle, true);
                    break;
                default:
                    if (mode == SINGLE)
                        singleClick(position);
                    else multipleClick(position);
                    break;

            }
        };
    }


    private void singleClick(int position) {
        CreateEntryWrapper wrapper = (CreateEntryWrapper) getParentFragment();
        // Single mode stores the worker in slot 0 and moves to the next step at once, without any
        // action mode.
        wrapper.setWorker(0, searchedWorkers.get(position).getID());
        wrapper.nextStep();
    }

    private void multipleClick(int position) {

        actionClicked = true;
        // The action mode opens lazily on the first pick and is reused for later ones.
        if (actionMode == null)
            actionMode = getContext().getToolbar().startActionMode(this);

        Worker worker = searchedWorkers.get(position);
        toggleSelection(worker.getID());

        // The state after toggling decides the call, so the wrapper's entries follow the adapter's
        // selection: selected adds an entry, deselected removes it.
        if (listAdapter.isSelected(worker.getID()))
            ((CreateEntryWrapper) getWrapper()).addEntryByWorker(worker.getID());
        else
            ((CreateEntryWrapper) getWrapper()).removeEntryByWorker(worker.getID());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_workers, container, false);
        return fragmentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments to be set; the worker list is read from them just below.
        this.mode = getArguments().getInt("mode");
        searchView = (SearchView) fragmentView.findViewById(R.id.search_view);
        setupSearchView();
        workers = getArguments().getParcelableArrayList("worker_list");
        // Sorting before the copy gives searchedWorkers and every later filter the same category
        // order.
        sortWorkers();
        searchedWorkers = new ArrayList<>(workers);
        messageLayout = fragmentView.findViewById(R.id.message_layout);
        setupContentViews();
    }

    @Override
    public String getActionButtonText() {
        return Garnetix.getStr(R.string.next);
    }


    @Override
    public void onDestroyActionMode() {
        // Ending the action mode drops every pending entry, but only when the wrapper is a
        // CreateEntryWrapper.
        if (getWrapper() instanceof CreateEntryWrapper)
            ((CreateEntryWrapper) getWrapper()).removeAllEntries();
    }

    private void setupSearchView() {

        // Shows the field expanded but without focus, so the keyboard does not open on entry.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(createSearchListener());

        View select = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        select.setBackgroundColor(Garnetix.getClr(R.color.white));

        View searchFrame = searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
        searchFrame.setBackgroundColor(Garnetix.getClr(R.color.white));

        TextView searchText = (TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchView.setQueryHint(Garnetix.getStr(R.string.search));
        searchText.setHintTextColor(Garnetix.getClr(R.color.body_text_4));

        ImageView icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_search));
    }

    private void readSelection() {

        // Marks a worker selected if any of the wrapper's source entries has its ID. The break
        // matters: toggling is used, so a worker with two entries would otherwise be selected and
        // then deselected again.
        if (workers.isEmpty())
            return;

        for (Worker worker : this.workers)
            for (Entry entry : ((CreateEntryWrapper) getWrapper()).getSources())
                if (worker.getID() == entry.getWorkerID()) {
                    listAdapter.toggleSelection(worker.getID());
                    break;
                }

        showActionMode();

    }

    @Override
    protected DropDownWorkersAdapter onCreateDropDownAdapter() {
        return new DropDownWorkersAdapter(createDropDownClick());
    }

    private SimpleItemClickListener createDropDownClick() {
        return (view, position) -> {
            deleteSelection(position);
        };
    }

    protected void deleteSelection(int position) {
        // Position indexes the selected-ID list, which matches the drop-down order built in
        // setupAdapter.
        int masterId = getListAdapter().getSelectedItems().get(position);
        toggleSelection(masterId);
        getDropDownAdapter().removeItem(position);

        if (listAdapter.isSelected(masterId))
            ((CreateEntryWrapper) getWrapper()).addEntryByWorker(masterId);
        else
            ((CreateEntryWrapper) getWrapper()).removeEntryByWorker(masterId);

    }

    @Override
    public void setupAdapter(int count) {
        ArrayList<Worker> items = new ArrayList<>();
        // Rebuilds the drop-down in selection order; an ID with no matching worker adds a null
        // item.
        for (int masterID : getListAdapter().getSelectedItems())
            items.add(findWorkerByID(masterID));
        getDropDownAdapter().setWorkers(items);
    }

    private Worker findWorkerByID(int ID) {
        for (Worker worker : this.workers)
            if (worker.getID() == ID)
                return worker;
        return null;
    }

    @Override
    protected Spannable createActionText(int count) {
        // With count 3 the checked string is formatted with "3" and the whole text is tinted
        // white.
        Spannable text = new SpannableString(Garnetix.getStr(R.string.checked, String.valueOf(count)));
        text.setSpan(new ForegroundColorSpan(Garnetix.getClr(R.color.white)), 0, text.length(), 0);
        return text;
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard; filtering already happens on every text
                // change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onTextChange(s);
                return true;
            }

        };
    }

    public void onTextChange(String query) {

        // Case-insensitive substring match on the username, kept in sorted order: query "an"
        // matches "Diana". Workers with a null username never match, and an empty query keeps
        // every other worker.
        searchedWorkers = new ArrayList<>();
        for (Worker worker : workers) {
            if (worker.getUsername() != null && FormatUtils.toLowerCase(worker.getUsername()).contains(FormatUtils.toLowerCase(query)))
                searchedWorkers.add(worker);

        }
        getListAdapter().setAll(searchedWorkers);

    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    private void setupContentViews() {

        RecyclerView workerListView = (RecyclerView) fragmentView.findViewById(R.id.worker_list);
        workerListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Headers are invalidated whenever the adapter reports a full change, so group headers are
        // recomputed after a search replaces the list.
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        workerListView.addItemDecoration(headersDecor);
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        workerListView.setAdapter(listAdapter);

        getListAdapter().setAll(searchedWorkers);
        // Selection is restored only after the adapter is attached and filled, because it toggles
        // the adapter and opens the action mode.
        readSelection();
        // The empty message shows only when there are no workers at all, not when a search finds
        // nothing.
        if (workers.isEmpty())
            messageLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        searchView.clearFocus();
    }
}
