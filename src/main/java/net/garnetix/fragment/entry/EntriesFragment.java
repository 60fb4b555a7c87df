/*
 * Hosts the future and past entry tabs in a ViewPager and routes entry changes to them. Results
 * reach onActivityResult: ENTRIES_CODE and 1220 go to the first tab, push codes carry only an id
 * and a type, so the entry is fetched and pushEntry hands it to the right tab as INSERT, DELETE or
 * UPDATE, and MANUALLY_DELETE sends a removal request whose success removes the row. The toolbar
 * menu, built only for signed-in users, offers a clear action on the past tab, and the page
 * listener keeps isFutureChecked and the menu in step. An entry id in the arguments opens that
 * entry, and signed-out users get a button that starts login.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.adapter.SimplePagerAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.SlidingTabLayout;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class EntriesFragment extends ChildFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    public final static int MANUALLY_DELETE = 22366;
    public final static int ENTRIES_CODE = 2123;
    private SimplePagerAdapter adapter;
    private View fragmentView;
    /**
     * True while the first tab is shown; decides whether the clear item is visible and whether a
     * menu click does anything.
     */
    private boolean isFutureChecked = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Tab order matters: index 0 is FutureEntries and index 1 PastEntries, and every getItem
        // call below relies on it.
        fragments.add(new FutureEntries());
        fragments.add(new PastEntries());

        ArrayList<String> titles = new ArrayList<>();
        titles.add(Garnetix.getStr(R.string.my_entries));
        titles.add(Garnetix.getStr(R.string.past_visit));

        adapter = new SimplePagerAdapter(getChildFragmentManager(), fragments);
        adapter.setTitles(titles);

        // Only signed-in users get the archive menu.
        if (Preferences.getInstance().isUserAuthenticated()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getContext().enableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.my_entries));
    }

    public void openEntry(Bundle bundle) {
        long entryId = bundle.getLong("entry_id");
        // getLong returns 0 for a missing key, so arguments without an entry id open nothing.
        if (entryId == 0) {
            return;
        }
        OkHttpQuery query = new OkHttpQuery(Queries.getEntry(entryId), createOpenEntry(), null);
        query.execute();
    }

    private HttpResponseListener createOpenEntry() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Builds the full entry from the response's data object and opens it in
                // EntryFragment in place of this page.
                JSON json = new JSON(response.getJSONObject("data"));
                Entry entry = new Entry(json);

                Bundle bundle = new Bundle();
                bundle.putBoolean("past", entry.isFuture() && !entry.isDeleted());
                bundle.putParcelable("entry", entry);
                getContext().showApp();
                getWrapper().setFragmentWithoutTransition(new EntryFragment(), bundle, true);
            }

            @Override
            public void onError(String error, int status) {

            }
        };
    }

    /**
     * Pushes carry only an id, so the entry is fetched first; the tabs need a parcelled Entry,
     * since AbsEntries ignores intents without one.
     */
    private void executePushEntry(long entryId, String type){
        OkHttpQuery query = new OkHttpQuery(Queries.getEntry(entryId), createPushEntry(type), null);
        query.execute();
    }

    private HttpResponseListener createPushEntry(final String type) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON json = new JSON(response.getJSONObject("data"));
                Entry entry = new Entry(json);

                Intent intent = new Intent();
                intent.putExtra("entry", entry);
                pushEntry(type, entry, intent);
            }

            @Override
            public void onError(String error, int status) {

            }
        };
    }

    private void pushEntry(String type, Entry entry, Intent intent){
        // Null before onCreate; a push arriving that early is dropped.
        if (adapter == null) {
            return;
        }

        // Type "ir" inserts, "dr" moves an entry out of the first tab into the second, and "ur"
        // updates; for "ir" and "ur" a deleted entry goes to tab 1 and any other to tab 0, so a
        // "ur" for a deleted entry updates it in the past tab.
        if (type.equals("ir")) {
            int tab = entry.isDeleted() ? 1 : 0;
            adapter.getItem(tab)
                    .onActivityResult(AbsEntries.INSERT, GarnetixActivity.RESULT_OK, intent);
        }
        if (type.equals("dr")) {
            adapter.getItem(0)
                    .onActivityResult(AbsEntries.DELETE, GarnetixActivity.RESULT_OK, intent);

            // For "dr" the entry is always added to tab 1 after being removed from tab 0, whatever
            // its deleted flag says.
            int tab = 1;

            adapter.getItem(tab)
                    .onActivityResult(AbsEntries.INSERT, GarnetixActivity.RESULT_OK, intent);
        }
        if (type.equals("ur")) {
            int tab = entry.isDeleted() ? 1 : 0;
            adapter.getItem(tab)
                    .onActivityResult(AbsEntries.UPDATE, GarnetixActivity.RESULT_OK, intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the menu into the activity's toolbar and makes this fragment the toolbar's item
        // listener; archive_clear is visible only while the past tab is selected.
        getContext().getToolbar().inflateMenu(R.menu.archive_menu);
        menu.findItem(R.id.archive_clear).setVisible(!isFutureChecked);

        getContext().getToolbar().setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Any item click acts only on the past tab, where it opens the clear dialog; the method
        // returns false in every case.
        if (!isFutureChecked) {
            ((PastEntries) adapter.getItem(1)).showClearDialog();
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return fragmentView = inflater.inflate(R.layout.fragment_entries_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // readArgs runs first, so an entry named in the arguments is requested as soon as the view
        // exists.
        readArgs();

        fragmentView.findViewById(R.id.auth_button).setOnClickListener(this);
        View authLayout = fragmentView.findViewById(R.id.auth_layout);

        SlidingTabLayout slidingTabLayout = fragmentView.findViewById(R.id.indicator);
        ViewPager viewPager = fragmentView.findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the past tab asks it to check for new data; the flag update and the
                // menu rebuild happen on every page change.
                if (position == 1) {
                    ((AbsEntries) adapter.getItem(position)).checkForUpdate();
                }
                isFutureChecked = position == 0;
                getContext().invalidateOptionsMenu();
            }
        });
        viewPager.setAdapter(adapter);
        slidingTabLayout.setViewPager(viewPager);

        if (Preferences.getInstance().isUserAuthenticated()) {
            readBadges();
        }

        // The sign-in prompt is visible only to signed-out users.
        authLayout.setVisibility(Preferences.getInstance().isUserAuthenticated() ? View.GONE : View.VISIBLE);
    }

    private void readArgs() {
        if (getArguments() != null) {
            openEntry(getArguments());

            // A true "deleted" argument sets the past-tab menu state; the arguments are then
            // cleared so a recreated view does not open the entry again.
            isFutureChecked = !getArguments().getBoolean("deleted");
            getArguments().clear();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }

        // ENTRIES_CODE is forwarded with RESULT_OK whatever resultCode was, while 1220 below keeps
        // the original resultCode.
        if (requestCode == EntriesFragment.ENTRIES_CODE) {
            if (adapter == null) {
                return;
            }
            adapter.getItem(0)
                    .onActivityResult(EntriesFragment.ENTRIES_CODE, GarnetixActivity.RESULT_OK, data);
        }

        if (requestCode == 1220) {
            if (adapter == null) {
                return;
            }
            adapter.getItem(0).onActivityResult(requestCode, resultCode, data);
        }

        // These codes come with only entry_id and type; the entry is fetched and then forwarded by
        // pushEntry.
        if (requestCode == AbsEntries.DELETE || requestCode == AbsEntries.UPDATE
                || requestCode == AbsEntries.INSERT) {
            long id = data.getLongExtra("entry_id", 0);
            String type = data.getStringExtra("type");
            executePushEntry(id, type);
        }

        if (requestCode == MANUALLY_DELETE) {
            // The id falls back to 0 when the extra is missing.
            long id = data.getLongExtra("entry_id", 0);
            // On success, deleteItem removes this entry's row from the first tab.
            OkHttpQuery query = new OkHttpQuery(Queries.removeEntry(id,
                    Preferences.getInstance().getToken()),
                    getContext(), createRemoveEntryQuery(id), null,
                    Garnetix.getStr(R.string.removing_entry));
            query.execute();
        }
    }

    private void readBadges() {
        // The reset request is posted on the view with a 50 ms delay rather than sent at once.
        fragmentView.postDelayed(() -> {
            OkHttpQuery query = new OkHttpQuery(Queries.noveltyReset(), createResetResponse(),
                    createClearBadgeParams(), null);

            query.execute();
        }, 50);
    }

    private RequestBody createClearBadgeParams() {
        FormBody.Builder builder = new FormBody.Builder();
        // The form body has a single field, controller=journal.
        builder.add("controller", "journal");
        return builder.build();
    }

    private HttpResponseListener createResetResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The response may arrive after the fragment has left its activity; in that case
                // there is no badge to update.
                if (getContext() == null) {
                    return;
                }
                // On success the entries badge is set to 0.
                getContext().updateBadges(0, DrawerActivity.ENTRIES);
            }

            @Override
            public void onError(String error, int status) {
                Garnetix.showToast(error);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.auth_button) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            // Started from the activity with AUTHORIZATION_CODE, so the login result goes to the
            // activity.
            getContext().startActivityForResult(intent, GarnetixActivity.AUTHORIZATION_CODE);
        }
    }

    /**
     * Pops everything up to and including the first back stack entry, which empties the stack; it
     * does nothing without an activity, with an empty stack, or when the first entry has no name.
     */
    private void clearBackStack() {
        if (getContext() == null){
            return;
        }

        FragmentManager manager = getContext().getSupportFragmentManager();
        if (manager == null || manager.getBackStackEntryCount() == 0) {
            return;
        }
        String first = manager.getBackStackEntryAt(0).getName();
        if (first == null) {
            return;
        }

        manager.popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * On success the row is removed from the first tab, which must be a FutureEntries; on failure
     * a cancel-error toast is shown.
     */
    private HttpResponseListener createRemoveEntryQuery(final long id) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                ((FutureEntries) adapter.getItem(0)).deleteItem(id);
            }

            @Override
            public void onError(String error, int status) {
                Garnetix.showToast(R.string.error_on_canceling);
            }
        };
    }

    @Override
    public GarnetixActivity getContext() {
        // getActivity returns null once the fragment is detached, which createResetResponse checks
        // for.
        return (GarnetixActivity) getActivity();
    }
}
