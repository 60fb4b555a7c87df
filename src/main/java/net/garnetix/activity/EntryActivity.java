/*
 * Builds the screen for creating or editing an entry for one company. It reads the launch
 * parameters from the intent, loads the company's workers over HTTP and sorts them by category. It
 * then shows CreateEntryWrapper with a bundle that carries those parameters and the sorted list;
 * if no workers come back, it shows an error message instead. Fragments read the shared state back
 * through the getters, and the move fields are stored only for callers to set and read. A back
 * press while the wrapper sits at its root asks for confirmation instead of leaving.
 */
package net.garnetix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.entry.EntryAttentionDialog;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.multientry.SuperEntrySummary;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Company;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryActivity extends BaseActivity {
    public static final int FROM_WORKER = 22;
    public static final int RETRY_MODE = 12, MOVE_MODE = 32, FROM_SERVICE = 33;

    private int createMode = 0;
    private int discountID;
    private Company beautyShop;
    private ArrayList<Worker> workerList;
    private int workerID;
    private ArrayList<Service> services;
    private long entryID;
    private View mainView;
    /**
     * Target of a move. This class only stores these values through the accessors below and never
     * reads them itself.
     */
    private String moveTime, moveDate;
    private int moveWorkerId;
    private long moveRecordId;

    public String getMoveTime() {
        return moveTime;
    }

    public void setMoveTime(String moveTime) {
        this.moveTime = moveTime;
    }

    public String getMoveDate() {
        return moveDate;
    }

    public void setMoveDate(String moveDate) {
        this.moveDate = moveDate;
    }

    public int getMoveWorkerId() {
        return moveWorkerId;
    }

    public void setMoveWorkerId(int moveWorkerId) {
        this.moveWorkerId = moveWorkerId;
    }

    public long getMoveRecordId() {
        return moveRecordId;
    }

    public void setMoveRecordId(long moveRecordId) {
        this.moveRecordId = moveRecordId;
    }

    @Override
    public void onBackPressed() {
        // Only the root screen of the wrapper triggers the dialog. Once a child screen is on the
        // wrapper's back stack, the normal back handling runs.
        if (isConstructorActive())
            showExitAddDialog();
        else
            super.onBackPressed();
    }

    private void showExitAddDialog() {
        new EntryAttentionDialog().show(getSupportFragmentManager(), "EntryAttentionDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras fall back to 0, so a plain launch gives discount 0, mode 0, entry 0 and
        // worker 0.
        discountID = getIntent().getIntExtra("discount_id", 0);
        // This lookup runs after super.onCreate, because findViewById returns null until a content
        // view has been set.
        mainView = findViewById(R.id.main_parent_view);
        createMode = getIntent().getIntExtra("create_mode", 0);
        entryID = getIntent().getLongExtra("entry_id", 0);
        // beauty_shop is required: executeQuery and getCompanyId call getId on it, and a null
        // value would throw there.
        beautyShop = getIntent().getParcelableExtra("beauty_shop");
        workerID = getIntent().getIntExtra("master_id", 0);
        services = getIntent().getParcelableArrayListExtra("services");
        // The wrapper is shown only once a worker list exists; until then the workers are fetched
        // and the response opens it.
        if (workerList == null)
            executeQuery();
        else
            setFragment(new CreateEntryWrapper(), createCreateBundle(), false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_activity;
    }

    private void executeQuery() {
        new OkHttpQuery(Queries.getBSWorkers(beautyShop.getId()), createWorkersResponse(),
                findViewById(R.id.main_parent_view)).execute();
    }

    private HttpResponseListener createWorkersResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSONArray workers = new JSONArray(answer.getJSONArray("data"));
                extractWorkersFromApi(workers);
                // workerList stays null when the "data" array is empty, because
                // extractWorkersFromApi returns before assigning it.
                if (workerList == null) {
                    mainView.findViewById(R.id.message_error).setVisibility(View.VISIBLE);
                    ((TextView) mainView.findViewById(R.id.message_error)).setText(R.string.hint_all_workers_is_not_available);
                } else
                    setFragment(new CreateEntryWrapper(), createCreateBundle(), false);
            }

            @Override
            public void onError(String message, int errorId) {
                // A null message skips the toast. The error view is still made visible with
                // whatever text it already holds.
                if (message != null)
                    Garnetix.showToast(message);
                mainView.findViewById(R.id.message_error).setVisibility(View.VISIBLE);
            }
        };
    }

    private ArrayList<Worker> sortByCategory(ArrayList<Worker> arrayToSort) {
        // Sorts the given list in place and returns that same list; a worker whose category is
        // null would throw here.
        Collections.sort(arrayToSort, (w1, w2) -> w1.getCategory().compareTo(w2.getCategory()));
        return arrayToSort;
    }

    //извлекаем данные который пришли с апи, переводим в нашу модель.
    private void extractWorkersFromApi(JSONArray workers) {
        ArrayList<Worker> correctWorkers = new ArrayList<>();
        for (int i = 0; i < workers.size(); i++)
            correctWorkers.add(new Worker(workers.getJSONObject(i)));
        // Leaving workerList unassigned is the signal the response listener checks to show the "no
        // workers available" text.
        if (correctWorkers.isEmpty())
            return;// ошибка!
        workerList = sortByCategory(correctWorkers);
    }

    private boolean isConstructorActive() {
        WrapperFragment createEntryWrapper = findWrapperByTag("CreateEntryWrapper");
        if (createEntryWrapper == null)
            return false;
        // Returns true only when the wrapper exists, has no child back stack entries and is
        // visible. For example, with one child entry it returns false.
        return createEntryWrapper.getChildFragmentManager().getBackStackEntryCount() > 0 ? false : createEntryWrapper.isVisible();
    }


    private Bundle createCreateBundle() {
        Bundle newEntry = new Bundle();
        // entry_id is 0 and master_id is 0 when the intent did not carry them; services and
        // workerList are passed by reference.
        newEntry.putLong("entry_id", entryID);
        newEntry.putInt("master_id", workerID);
        newEntry.putParcelableArrayList("services", services);
        newEntry.putParcelableArrayList("worker_list", workerList);
        return newEntry;
    }

    public void startEditEntry(Bundle data) {
        // Added to the back stack, so a back press returns to the creation wrapper.
        setFragment(new SuperEntrySummary(), data, true);
    }

    public int getCreateMode() {
        return createMode;
    }

    public Company getCompany() {
        return beautyShop;
    }

    public int getCompanyId() {
        return beautyShop.getId();
    }

    public ArrayList<Worker> getWorkerList() {
        return workerList;
    }

    public Worker getWorkerById(int id) {
        // The lookup searches the list loaded from the API, so it needs the workers query to have
        // finished first.
        return GarnetixUtils.findWorkerByID(id, workerList);
    }

    public int getDiscountID() {
        return discountID;
    }
}
