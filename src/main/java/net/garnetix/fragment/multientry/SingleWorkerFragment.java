/*
 * Lets the user pick one worker for the single service passed in the "service" argument, and
 * stores the pick as the wrapper's worker at index 0. When the activity is created, it either
 * reuses the cached lists or posts the service ID to the services-info query. From the answer it
 * builds parallel lists of workers and worker-specific service variants for the adapter. If only
 * one worker offers the service, that worker is preselected. The lists persist across view
 * recreation and are dropped in onPause only while the fragment is being removed.
 */
package net.garnetix.fragment.multientry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.ServiceWorkersAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleWorkerFragment extends ChildFragment
        implements Toolbar.OnMenuItemClickListener {

    private TextView serviceName;
    private ServiceWorkersAdapter adapter;

    private CategoryService service;
    /**
     * checkedWorkers and workerServices are parallel: index i of one belongs with index i of the
     * other, and adapter positions index into both.
     */
    private ArrayList<Worker> checkedWorkers = new ArrayList<>();
    private ArrayList<Worker> workersList;
    private ArrayList<CategoryService> workerServices = new ArrayList<>();

    private View fragmentView;
    /**
     * Reset to false on each activity creation. onPause drops the cache only while it is false.
     */
    private boolean isChooseData = false;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_worker));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate, so the adapter and its checked worker outlive view recreation.
        adapter = new ServiceWorkersAdapter(createItemClick());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (getWrapper().validateServicesAndWorkers()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.worker_is_not_checked));
        }
        return false;
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> singleClick(position);
    }

    private void singleClick(int position) {
        // position indexes checkedWorkers. The adapter is then told the worker the wrapper
        // actually holds at index 0, not the one that was tapped.
        getWrapper().setWorker(0, checkedWorkers.get(position).getID());
        adapter.setCheckedWorkerID(getWrapper().getWorkerIDAt(0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_services_worker_choose, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isChooseData = false;
        workersList = getContext().getWorkerList();
        service = getArguments().getParcelable("service");

        // Marks the wrapper's current pick before the list is filled, so a returning user sees it
        // checked.
        adapter.setCheckedWorkerID(getWrapper().getWorkerIDAt(0));
        initViews();
        initInstanceState();
    }

    private void initViews() {
        serviceName = fragmentView.findViewById(R.id.service_name);
        final RecyclerView listView = fragmentView.findViewById(R.id.workers_services);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(adapter);
    }

    private void setupService() {
        fragmentView.findViewById(R.id.service_label_area).setVisibility(View.VISIBLE);
        serviceName.setText(service.getName());
    }

    private void initInstanceState() {
        // An empty list means nothing is cached yet, so the query runs. Otherwise the kept lists
        // are shown again without a request.
        if (workerServices.isEmpty()) {
            new OkHttpQuery(Queries.servicesInfo(), createServicesInfoResponse(),
                    createServicesEntity(service), fragmentView).execute();
        } else {
            setupService();
            adapter.setModels(checkedWorkers, workerServices);
        }
    }

    /**
     * Sends only the company ID and a single "id[]" for this service. Unlike the multi-worker
     * request, no "share" field is added.
     */
    public RequestBody createServicesEntity(final Service service) {
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("company", String.valueOf(getContext().getCompanyId()));
        builder.add("id[]", String.valueOf(service.getID()));
        return builder.build();
    }

    private HttpResponseListener createServicesInfoResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject objectAnswer) throws JSONException {
                // The answer can arrive after the fragment has been detached, when getWrapper()
                // and getContext() would no longer work.
                if (!isAdded()) {
                    return;
                }
                fragmentView.findViewById(R.id.service_label_area).setVisibility(View.VISIBLE);
                final JSON data = new JSON(objectAnswer.getJSONObject("data"));
                createModels(data);
                setupService();
            }

            @Override
            public void onError(String error, int errorCode) {
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    private void createModels(final JSON data) {
        // "data" is keyed by service ID as a string. The keys inside are worker IDs.
        final JSON servicesJS = data.getJSONObject(String.valueOf(service.getID()));
        service.setWorkerIDs(servicesJS.keys());

        // With worker keys ["17"], worker 17 is set at index 0 and shown checked without a tap.
        if (service.getWorkerIDs().size() == 1) {
            int singleWorkerID = Integer.parseInt(service.getWorkerIDs().get(0));
            getWrapper().setWorker(0, singleWorkerID);
            adapter.setCheckedWorkerID(singleWorkerID);
        }

        // A second answer, as when the view was rebuilt before the first came, replaces the lists.
        workerServices.clear();
        checkedWorkers.clear();
        for (String key : servicesJS.keys()) {
            final JSON object = servicesJS.getJSONObject(key);
            final int workerID = Integer.parseInt(key);
            workerServices.add(getWorkerService(object));
            checkedWorkers.add(GarnetixUtils.findWorkerByID(workerID, workersList));
        }
        adapter.setModels(checkedWorkers, workerServices);
    }

    private CategoryService getWorkerService(JSON jsObject) {
        // Starts from a copy of the fragment's service. A cost or time of 0 keeps the base value,
        // so cost 0 and time 45 keep the base cost and use time 45. The floating flag is always
        // taken from the JSON.
        final CategoryService service = new CategoryService(this.service);
        final int cost = jsObject.getInt("cost");
        final int time = jsObject.getInt("time");
        final boolean isFloating = jsObject.getBoolean("floating");
        if (cost != 0) service.setCost(cost);
        if (time != 0) service.setTime(time);
        service.setFloating(isFloating);
        return service;
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    @Override
    public void onPause() {
        // Only when the fragment is being removed are the lists replaced and the adapter cleared,
        // so the next onActivityCreated finds workerServices empty and queries again. A plain
        // pause keeps the cache.
        if (isRemoving() && !isChooseData) {
            workerServices = new ArrayList<>();
            checkedWorkers = new ArrayList<>();
            service = null;
            adapter.clear();
        }
        super.onPause();
    }
}
