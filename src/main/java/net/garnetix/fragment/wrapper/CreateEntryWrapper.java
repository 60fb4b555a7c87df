/*
 * Drives a multi-step booking flow. A StepFactory sequence, chosen from the preselected worker,
 * the services and the activity's create mode, lists step fragment ids, and nextStep walks through
 * them. Each step swaps the matching child fragment into the container, while a horizontal
 * ProgressEntryAdapter shows progress and lets the user jump to another step. Child fragments
 * report back through onActivityResult request codes, and their edits land in one MultiEntry
 * through methods that first call clearState, which cancels reservations held by multiEntries.
 * After the last step, the whole list is handed to the activity's edit screen.
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.ProgressEntryAdapter;
import net.garnetix.factory.StepFactory;
import net.garnetix.fragment.ScheduleSliderFragment;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.multientry.MultipleServiceFragment;
import net.garnetix.fragment.multientry.MultipleWorkerFragment;
import net.garnetix.fragment.multientry.SingleWorkerFragment;
import net.garnetix.fragment.multientry.TimeTypeFragment;
import net.garnetix.fragment.multientry.WorkersFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.StepClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.model.sequence.EmptyServiceSequence;
import net.garnetix.model.sequence.EmptySeveralServiceSequence;
import net.garnetix.model.sequence.StepSequence;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Holds other fragments that implement all create entry process.
 */
public class CreateEntryWrapper extends WrapperFragment {

    public static final String TAG = "CreateEntryWrapper";
    /**
     * Request codes that child fragments send to onActivityResult. ADD_SERVICE and REMOVE_SERVICE
     * carry the service in the "service" extra, and NEXT_CODE may carry a "currency" extra.
     */
    public static final int ADD_SERVICE = 666;
    public static final int REMOVE_SERVICE = 444;
    public static final int REMOVE_ALL_ENTRIES = 555;
    public static final int NEXT_CODE = 888;

    /**
     * Index 0 holds multiEntry, added in onCreate. Later items are copies from addMultiCopy, and
     * clearState trims the list back to its first item.
     */
    private final ArrayList<MultiEntry> multiEntries = new ArrayList<>();

    /**
     * currentStep is the progress through stepSequence and selectedStep is the step on screen.
     * Both start at -1, so the first nextStep moves both to 0.
     */
    private int currentStep = -1;
    private int selectedStep = -1;

    /**
     * Becomes true after the first onActivityCreated. From then on, onCreate no longer rereads the
     * arguments and onActivityCreated no longer advances the step.
     */
    private boolean initStep = false;
    private StepSequence stepSequence;
    private ProgressEntryAdapter adapter;
    private final MultiEntry multiEntry = new MultiEntry();
    private SparseArray<Fragment> fragments;

    private int workerId;
    private ArrayList<CategoryService> checkedServices;
    private Worker worker;

    /**
     * Set once the flow has handed off to the edit screen, so that onDestroy leaves the
     * reservations alone.
     */
    private boolean isDeep = false;
    private View fragmentView;

    private String acquiringUrl;

    /**
     * Keys are the step fragment ids that moveToStep and setFragment use; id 33 has no entry,
     * because startChooseWorker shows fragment 32. Each fragment instance is reused, so every
     * setFragment call with a Bundle replaces its earlier arguments.
     */
    protected SparseArray<Fragment> initFragments() {
        SparseArray<Fragment> fragments = new SparseArray<>();
        fragments.put(32, new WorkersFragment());
        fragments.put(37, new ServicesFragment());
        fragments.put(34, new MultipleWorkerFragment());
        fragments.put(35, new MultipleServiceFragment());
        fragments.put(36, new SingleWorkerFragment());
        fragments.put(38, new TimeTypeFragment());
        fragments.put(46, new ScheduleSliderFragment());
        return fragments;
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setNavigationIcon(Garnetix.getImage(R.drawable.ic_action_close));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_wrapper_create_service, container, false);
        return fragmentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragments = initFragments();

        StepFactory stepFactory = new StepFactory();
        adapter = new ProgressEntryAdapter(createItemClick());

        multiEntry.setCompany(getContext().getCompany());
        multiEntries.add(multiEntry);
        multiEntry.setDiscountId(getContext().getDiscountID());

        // Fills worker and checkedServices from the arguments before the factory reads them below.
        if (!initStep) initEntryFromBundle();

        if (getContext().getCreateMode() == 0) {
            multiEntry.setMode(2);
        }

        stepSequence = stepFactory.createSequence(checkedServices, worker, getContext().getCreateMode());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to 0 when "master_id" is absent. It is only read back through getWorkerId.
            workerId = bundle.getInt("master_id", 0);
        }
    }

    private StepClickListener createItemClick() {

        // Tapping the step already shown does nothing. Any other tap changes the selection and
        // opens that step's fragment, while currentStep stays the same.
        return (selected, target) -> {
            if (selected != selectedStep) {
                selectedStep = selected;
                adapter.setSelectedStep(selected);
                moveToStep(target);
            }
        };
    }

    /**
     * The checks run in sequence rather than as alternatives. With a single source entry, 35
     * becomes 37 and 34 becomes 36, so a later check opens the single-choice screen instead; for
     * example, 35 with sourceSize() 1 ends in startChooseServices. An id with no branch, such as
     * 32, opens nothing.
     */
    public void moveToStep(int toStep) {
        if (toStep == 35 && multiEntry.sourceSize() == 1) {
            toStep = 37;
        }

        if (toStep == 34 && multiEntry.sourceSize() == 1) {
            toStep = 36;
        }

        if (toStep == 37) {
            startChooseServices();
        }

        if (toStep == 33) {
            startChooseWorker();
        }

        if (toStep == 38) {
            startChooseTime();
        }

        if (toStep == 34) {
            startMultipleWorkersChoose();
        }

        if (toStep == 35) {
            startMultipleServicesChoose();
        }

        if (toStep == 36) {
            startChooseWorkers();
        }

        if (toStep == 46) {
            startWorkersTime();
        }
    }

    private void startWorkersTime() {
        setFragment(46, new Bundle(), false);
    }

    public void startMultipleServicesChoose() {
        setFragment(35, new Bundle(), false);
    }

    public void startMultipleWorkersChoose() {
        setFragment(34, new Bundle(), false);
    }

    public void nextStep() {
        // After a jump back, progress is cut to the selected step first. Example: currentStep 3
        // and selectedStep 1 give currentStep 1, then both become 2 and step 2's fragment opens.
        if (selectedStep < currentStep) {
            currentStep = selectedStep;
            adapter.setStep(currentStep);
        }

        currentStep++;
        selectedStep++;

        if (currentStep < stepSequence.size()) {
            moveToStep(stepSequence.getSteps().get(currentStep).getFragmentID());
            adapter.setStep(currentStep);
            adapter.setSelectedStep(selectedStep);

        } else {
            // With the sequence done, all of multiEntries, not just multiEntry, goes out under
            // "super_entry" along with the acquiring url. isDeep then stops onDestroy from
            // cancelling the reservations.
            if (getContext() == null) return;

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("super_entry", multiEntries);
            bundle.putString("ARGUMENT_ACQUIRING", acquiringUrl);

            getContext().startEditEntry(bundle);
            isDeep = true;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDeep = false;

        // Move and retry modes hide the step area of the layout.
        if (getContext().getCreateMode() == EntryActivity.MOVE_MODE ||
                getContext().getCreateMode() == EntryActivity.RETRY_MODE) {
            fragmentView.findViewById(R.id.step_area).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = fragmentView.findViewById(R.id.progress_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        adapter.setSequence(stepSequence);

        recyclerView.setAdapter(adapter);

        // The first step opens here, after onCreateView has inflated the view holding the
        // container and the adapter has its sequence.
        if (!initStep) {
            nextStep();
            initStep = true;
        }

    }

    /**
     * There are four cases. A worker with services gives one worker entry whose services are set
     * at index 0. A worker alone gives one worker entry. Services alone give one entry per
     * service. Neither leaves multiEntry untouched. The arguments must be non-null, and a missing
     * "master_id" reads as 0 for the worker lookup.
     */
    private void initEntryFromBundle() {
        Bundle bundle = getArguments();

        worker = GarnetixUtils.findWorkerByID(bundle.getInt("master_id"), getContext().getWorkerList());

        checkedServices = bundle.getParcelableArrayList("services");
        if (checkedServices == null) {
            checkedServices = new ArrayList<>();
        }

        if (worker != null && !checkedServices.isEmpty()) {
            addEntryByWorker(worker.getID());
            multiEntry.setServicesAt(0, checkedServices);
            setupID(bundle);

        } else if (worker != null) {
            addEntryByWorker(worker.getID());
            setupID(bundle);

        } else if (!checkedServices.isEmpty()) {
            for (CategoryService checkedService : checkedServices) {
                addEntryByService(checkedService);
            }
            setupID(bundle);
        }
    }

    private void setupID(Bundle bundle) {
        // Only in create mode 32 is the first entry left with worker 0. It takes no id: the moved
        // record is not a reservation and must not be cancelled with them.
        if (getContext().getCreateMode() == EntryActivity.MOVE_MODE) {
            multiEntry.setWorker(0, 0);
        }
    }

    public void startChooseServices() {
        Bundle bundle = new Bundle();
        ServicesFragment servicesFragment = new ServicesFragment();

        // On the first step of a non-custom sequence, the list shows the services of every entry.
        // Otherwise it shows only the first entry's services and worker, with "visible" set to
        // false.
        if (selectedStep == 0 && !stepSequence.isCustom()) {
            bundle.putParcelableArrayList("services", multiEntry.collectServices());

        } else {
            bundle.putBoolean("visible", false);
            bundle.putParcelableArrayList("services", multiEntry.getServicesAt(0));
            bundle.putInt("master_id", multiEntry.getWorkerIDAt(0));
        }

        bundle.putInt("discount_id", getContext().getDiscountID());
        bundle.putInt("bsID", getContext().getCompany().getId());

        setFragment(servicesFragment, bundle, false);
    }

    private void startChooseWorker() {
        Bundle bundle = new Bundle();

        // Step 0 offers the activity's full worker list in MULTIPLE mode. Later steps offer only
        // the workers named on the first entry's first service, in SINGLE mode.
        if (selectedStep == 0) {
            bundle.putInt("mode", WorkersFragment.MULTIPLE);
            bundle.putParcelableArrayList("worker_list", getContext().getWorkerList());
        } else {
            CategoryService categoryService = multiEntry.getService(0, 0);
            bundle.putInt("mode", WorkersFragment.SINGLE);
            bundle.putParcelableArrayList("worker_list", createServiceWorkers(categoryService));
        }
        setFragment(32, bundle, false);
    }

    private void startChooseWorkers() {
        Bundle bundle = new Bundle();
        // Needs at least one entry that holds at least one service.
        bundle.putParcelable("service", getEntries().get(0).getServices().get(0));
        setFragment(36, bundle, false);
    }

    /**
     * pageID must be a key from initFragments. With isBack, the swap joins the back stack under
     * the id as its name and gets custom animations. A null Bundle keeps the fragment's previous
     * arguments. Nothing is committed while this wrapper is being removed, and
     * commitAllowingStateLoss lets the swap run even after state has been saved.
     */
    public void setFragment(int pageID, Bundle arguments, boolean isBack) {
        Fragment toReplace = fragments.get(pageID);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (isBack) {
            fragmentTransaction.addToBackStack(String.valueOf(pageID));
            fragmentTransaction.setCustomAnimations(R.anim.tr_child_up, R.anim.transition_exit_left, R.anim.tr_parent_back, R.anim.tr_child_back);
        }

        if (arguments != null) {
            toReplace.setArguments(arguments);
        }

        if (!isRemoving()) {
            fragmentTransaction.replace(R.id.container, toReplace).commitAllowingStateLoss();
        }
    }

    private ArrayList<Worker> createServiceWorkers(CategoryService categoryService) {
        ArrayList<Worker> workers = new ArrayList<>();
        // Integer.parseInt throws on a worker id that is not numeric.
        for (String workerID : categoryService.getWorkerIDs()) {
            workers.add(GarnetixUtils.findWorkerByID(Integer.parseInt(workerID), getContext().getWorkerList()));
        }
        return workers;
    }


    public void startChooseTime() {
        Bundle bundle = new Bundle();
        setFragment(38, bundle, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Entries are only emptied on the first step of a non-custom sequence. In FROM_SERVICE
        // mode at step 0, the sequence also falls back to EmptyServiceSequence. Every request code
        // then passes through processServiceTaps.
        if (requestCode == REMOVE_ALL_ENTRIES) {
            if (selectedStep == 0 && !stepSequence.isCustom()) {
                removeAllEntries();
            }

            if (getContext().getCreateMode() == EntryActivity.FROM_SERVICE &&
                    !stepSequence.isCustom()
                    && currentStep == 0) {
                stepSequence = new EmptyServiceSequence();
                adapter.setSequence(stepSequence);
            }
        }

        processServiceTaps(requestCode, data);
        // NEXT_CODE copies an optional currency onto the company before advancing.
        if (requestCode == NEXT_CODE) {
            if (data != null) {
                Currency currency = data.getParcelableExtra("currency");
                multiEntry.getCompany().setCurrency(currency);
            }
            nextStep();
        }
    }

    private void processServiceTaps(int requestCode, Intent data) {
        // On step 1, or in a custom sequence, a tapped service is added to or removed from the
        // first entry. Otherwise each service makes or drops an entry of its own. Both codes need
        // data that holds a "service" extra.
        if (requestCode == ADD_SERVICE) {
            CategoryService categoryService = data.getParcelableExtra("service");

            if (selectedStep == 1 || stepSequence.isCustom()) {
                addServiceToEntry(categoryService);

            } else {
                addEntryByService(categoryService);
            }
        }

        if (requestCode == REMOVE_SERVICE) {
            CategoryService categoryService = data.getParcelableExtra("service");

            if (selectedStep == 1 || stepSequence.isCustom()) {
                removeServiceFromEntry(categoryService);

            } else {
                removeEntryByService(categoryService);
            }
        }

        // In FROM_SERVICE mode on step 0, the sequence is rebuilt from the entry count. Example:
        // two entries after the tap select EmptySeveralServiceSequence, and one selects
        // EmptyServiceSequence.
        if (getContext().getCreateMode() == EntryActivity.FROM_SERVICE &&
                (requestCode == REMOVE_SERVICE || requestCode == ADD_SERVICE) && !stepSequence.isCustom()) {
            if (selectedStep != 0) return;

            if (multiEntry.getEntries().size() > 1) {
                stepSequence = new EmptySeveralServiceSequence();
            } else {
                stepSequence = new EmptyServiceSequence();
            }

            adapter.setSequence(stepSequence);
        }

        if (requestCode == ServicesFragment.SERVICE_INFO) {
            startServiceInfo(data);
        }
    }

    /**
     * A missing "service_id" becomes 0. The description opens through the inherited Fragment
     * overload of setFragment and goes on the back stack.
     */
    private void startServiceInfo(Intent data) {
        Currency currency = data.getParcelableExtra("currency");
        int id = data.getIntExtra("service_id", 0);

        ServiceDescriptionFragment fragment = new ServiceDescriptionFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("service_id", id);
        bundle.putInt("bsID", getContext().getCompanyId());
        bundle.putBoolean("is_worker", getContext().getCompany().isWorker());
        bundle.putParcelable("currency", currency);

        setFragment(fragment, bundle, true);
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    public ArrayList<Entry> getEntries() {
        return multiEntry.getEntries();
    }

    public ArrayList<CategoryService> getServicesAt(int index) {
        return multiEntry.getServicesAt(index);
    }

    public CategoryService getServiceAt(int entryPosition, int servicePosition) {
        return multiEntry.getService(entryPosition, servicePosition);
    }

    public int getWorkerIDAt(int index) {
        return multiEntry.getWorkerIDAt(index);
    }

    public void removeEntryByService(Service service) {
        clearState();
        multiEntry.removeEntryByService(service);
    }

    public ArrayList<Entry> getSources() {
        return multiEntry.getSources();
    }

    public void setServicesAt(int index, ArrayList<CategoryService> categoryServices) {
        clearState();
        multiEntry.setServicesAt(index, categoryServices);
    }

    public void addEntryByService(CategoryService categoryService) {
        clearState();
        multiEntry.addEntryByService(categoryService);
    }

    public void setWorker(int entryIndex, int workerID) {
        clearState();
        multiEntry.setWorker(entryIndex, workerID);
    }

    public boolean validateServicesAndWorkers() {
        return multiEntry.validateServicesAndWorkers();
    }

    public boolean validateMultiEntryTimes() {
        // Also true for an empty list. It returns false at the first MultiEntry that has no time.
        for (MultiEntry multiEntry : multiEntries) {
            if (multiEntry.getTime() == null) return false;
        }
        return true;
    }

    public boolean validateEntriesTimes() {
        return multiEntry.validateEntriesTimes();
    }

    public void addEntryByWorker(int workerID) {
        clearState();
        multiEntry.addEntryByWorker(workerID);
    }

    public void removeEntryByWorker(int workerID) {
        clearState();
        multiEntry.removeEntryByWorker(workerID);
    }

    public void setMode(int mode) {
        multiEntry.setMode(mode);
    }

    private void addServiceToEntry(CategoryService categoryService) {
        clearState();
        multiEntry.addServiceToEntryAt(0, categoryService);
    }

    public void removeServiceFromEntry(CategoryService categoryService) {
        clearState();
        multiEntry.removeServiceFromEntry(0, categoryService);
    }

    /**
     * Runs before changes to entries, services or workers. It cancels reservations, drops copies
     * and times, cuts multiEntries back to its first item, and sets the adapter's progress back to
     * the selected step.
     */
    public void clearState() {
        cancelAllReservations();
        multiEntry.setVisible(true);
        multiEntry.clearCopies();
        multiEntry.clearTime();

        while (multiEntries.size() > 1) {
            multiEntries.remove(1);
        }

        adapter.setStep(selectedStep);
        adapter.setSelectedStep(selectedStep);
    }

    public ArrayList<MultiEntry> getMultiEntries() {
        return multiEntries;
    }

    public void setMultiEntryTime(String date, String time, int pos) {
        MultiEntry entry = multiEntries.get(pos);

        entry.setTime(time);
        // pos indexes multiEntries, and the begin time is parsed from date and time joined with
        // one space.
        entry.setTimeBegin(DateUtil.getMillisWithTime(date + " " + time));
    }

    public void setEntryTime(String date, String time, int pos) {
        multiEntry.setTimeAt(pos, date, time);
    }

    public void addMultiCopy() {
        MultiEntry multiEntry = new MultiEntry(this.multiEntry);
        multiEntries.add(multiEntry);
    }

    public void addCopy(ArrayList<Entry> source) {
        for (Entry entry : source) {
            multiEntry.addEntryCopy(entry);
        }
    }

    /**
     * Toggles the item at pos and hides every other item that already has a begin time; items
     * without one keep their state. Example: with three items where only item 2 has a time,
     * setupVisibilities(0) flips item 0 and hides item 2.
     */
    public void setupVisibilities(int pos) {
        for (int i = 0; i < multiEntries.size(); i++) {
            MultiEntry multiEntry = multiEntries.get(i);
            if (i == pos) {
                multiEntry.setVisible(!multiEntry.isVisible());
            } else {
                if (multiEntry.getTimeBegin() != 0) {
                    multiEntry.setVisible(false);
                }
            }
        }
    }

    public void removeMultiEntry(int pos) {
        multiEntries.remove(pos);
    }

    public void removeEntry(int pos) {
        multiEntry.removeEntryAt(pos);
    }

    public void setReservedIDs(ArrayList<Integer> ids, int pos) {
        multiEntries.get(pos).setIDsForOneTime(ids);
    }

    public void removeAllEntries() {
        clearState();
        multiEntry.clear();
    }

    public void cancelAllReservations() {
        // Gathers the non-zero entry ids across all of multiEntries and sends them in one cancel
        // request for the company. When there are no such ids, no request is made.
        ArrayList<Long> ids = new ArrayList<>();
        for (MultiEntry entry : multiEntries) {
            for (Entry e : entry.getEntries()) {
                if (e.getId() != 0) {
                    ids.add(e.getId());
                }
            }
        }

        if (ids.isEmpty()) return;

        new OkHttpQuery(Queries.megaCancelReservation(), getContext(),
                createCancelListener(), POST.createCancelParams(ids, getContext().getCompany().getId()))
                .execute();
    }

    private HttpResponseListener createCancelListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {
                // Only multiEntry's ids are reset here, not those of the copies.
                multiEntry.resetIDS();
            }

            @Override
            public void onError(String error, int errorCode) {

            }
        };
    }

    public void setReserveID(Integer id, int entryPos) {
        multiEntry.setIDat(entryPos, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Puts back the up icon that onResume swapped for a close icon.
        getContext().getToolbar().setNavigationIcon(Garnetix.getImage(R.drawable.ic_action_up));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reservations stay when the flow went on to the edit screen or the fragment is being
        // removed. Otherwise they are cancelled and the step fragment cache is dropped.
        if (isDeep || isRemoving()) return;
        cancelAllReservations();

        fragments = null;
    }

    public int getWorkerId() {
        return workerId;
    }

    public void setAcquiringUrl(String acquiringUrl) {
        this.acquiringUrl = acquiringUrl;
    }
}
