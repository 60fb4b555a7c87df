/*
 * Lets the user pick a worker for each reservation of a multi-entry booking. When the activity is
 * created, it compares the first service ID of every wrapper source, position by position, with
 * the keys of the cached model. If they differ, or the cache is empty, it posts those services to
 * the services-info query and builds a map from worker ID to that worker's variant of the service,
 * then fills the list. Worker picks go straight to the parent wrapper through the click listener.
 * The next item in the toolbar advances only when the wrapper validates every pick.
 */
package net.garnetix.fragment.multientry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.ServicesWorkerAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.model.Service;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipleWorkerFragment extends ChildFragment
        implements Toolbar.OnMenuItemClickListener {

    private View fragmentView;
    /**
     * Keys are service IDs in the order of the wrapper's sources, and each value maps a worker ID
     * to that worker's variant of the service. Insertion order matters because isNeedToUpdate
     * compares the keys by position.
     */
    private final LinkedHashMap<Integer, HashMap<Integer, Service>> servicesModel = new LinkedHashMap<>();

    /**
     * Passed to ServicesWorkerAdapter. reservationId is the index of the entry in the wrapper's
     * sources, the same index createServiceModel uses for preselection.
     */
    public interface ServiceWorkerClick {

        /**
         * Callback when user choose any worker
         * @param reservationId - position in services list
         * @param workerId - id of chosen worker
         */
        void onServiceWorkerClick(int reservationId, int workerId);

        /**
         * Callback when user clicks on service
         * @param service - service model
         * @param reservationId - position in services list
         */
        void onServiceChangeClick(Service service, int reservationId);

        /**
         * Here it clears the wrapper's state.
         */
        void onMove();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back when the user returns to this step.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_workers));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_services_worker, container, false);
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the next item never appears.
        setHasOptionsMenu(true);
    }

    private ServiceWorkerClick createItemClickListener() {
        // Service-change taps are ignored. Only worker picks and onMove reach the wrapper.
        return new ServiceWorkerClick() {
            @Override
            public void onServiceWorkerClick(int reservationId, int workerID) {
                getWrapper().setWorker(reservationId, workerID);
            }

            @Override
            public void onServiceChangeClick(Service service, int reservationId) {}

            @Override
            public void onMove() {
                getWrapper().clearState();
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar belongs to the activity, so its item listener is taken over each time this
        // fragment builds the menu.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (getWrapper().validateServicesAndWorkers()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.workers_is_not_checked));
        }
        // Returns false in both branches, so the click is never reported as consumed.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isNeedToUpdate()) {
            servicesModel.clear();
            ArrayList<Service> services = new ArrayList<>();
            for (Entry entry : getWrapper().getSources()) {
                // Only the first service of each entry is used. An entry with an empty service
                // list throws here.
                services.add(entry.getServices().get(0));
            }
            new OkHttpQuery(Queries.servicesInfo(), servicesInfoResponse(services),
                    createServicesEntity(services), fragmentView).execute();
        } else {
            setupView();
        }
    }

    /**
     * Builds a form with the company ID, the discount ID as "share" and one "id[]" field per
     * service in list order. Services 12 and 40 give id[]=12 and id[]=40.
     */
    public RequestBody createServicesEntity(ArrayList<Service> services) {
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("company", String.valueOf(getContext().getCompany().getId()));
        builder.add("share", String.valueOf(getContext().getDiscountID()));

        for (Service s : services) {
            builder.add("id[]", String.valueOf(s.getID()));
        }
        return builder.build();
    }

    /**
     * Returns true when the cache is empty, when the counts differ or when any position differs.
     * Cached [5, 9] against sources [9, 5] differs at index 0, so the model is reloaded.
     */
    private boolean isNeedToUpdate() {
        ArrayList<Integer> oldServicesIDs = new ArrayList<>();
        for (Integer i : servicesModel.keySet()) {
            oldServicesIDs.add(i);
        }
        if (oldServicesIDs.isEmpty()) return true;

        ArrayList<Integer> newServicesIDs = new ArrayList<>();
        for (Entry entry : getWrapper().getSources()) {
            newServicesIDs.add(entry.getServices().get(0).getID());
        }

        if (oldServicesIDs.size() == newServicesIDs.size()) {
            for (int i = 0; i < oldServicesIDs.size(); i++) {
                if (! oldServicesIDs.get(i).equals(newServicesIDs.get(i))) return true;
            }
        } else return true;
        return false;
    }

    private HttpResponseListener servicesInfoResponse(final ArrayList<Service> services) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject objectAnswer) throws JSONException {
                // "data" is keyed by service ID as a string. Each entry is keyed by worker ID as a
                // string.
                final JSON data = new JSON(objectAnswer.getJSONObject("data"));
                createServiceModel(data, services);
                setupView();
            }

            @Override
            public void onError(String error, int errorCode) {
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    private void createServiceModel(JSON data, ArrayList<Service> services) {

        for (int i = 0; i < services.size(); i++) {
            final Service service = services.get(i);
            final int serviceID = service.getID();

            final HashMap<Integer, Service> workers = new HashMap<>();
            final JSON servicesJS = data.getJSONObject(String.valueOf(serviceID));

            service.setWorkerIDs(servicesJS.keys());
            // When only one worker offers the service, that worker is set for reservation i right
            // away, so the user has nothing to pick for it.
            if (service.getWorkerIDs().size() == 1) {
                getWrapper().setWorker(i, Integer.parseInt(service.getWorkerIDs().get(0)));
            }

            for (String key : servicesJS.keys()) {
                final int id = Integer.parseInt(key);
                final JSON object = servicesJS.getJSONObject(key);
                workers.put(id, getWorkerService(object, service));
            }
            servicesModel.put(serviceID, workers);
        }
    }

    private void setupView() {
        // A new adapter is built on every call. Both the model and the sources are set before it
        // is attached.
        final RecyclerView recyclerView = fragmentView.findViewById(R.id.services_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final ServicesWorkerAdapter adapter = new ServicesWorkerAdapter(
                getContext().getWorkerList(), recyclerView,
                createItemClickListener(), getContext().getCompany().getCurrency());

        adapter.setServicesWorkers(servicesModel);
        adapter.setEntries(getWrapper().getSources());
        recyclerView.setAdapter(adapter);
    }

    /**
     * The variant comes from the worker's JSON, but it takes the ID and name of the requested
     * service, so every worker's entry shows the same service.
     */
    private CategoryService getWorkerService(JSON object, Service initialService) {
        final CategoryService service = new CategoryService(object);
        service.setId(initialService.getID());
        service.setName(initialService.getName());
        return service;
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // The parent fragment must be a CreateEntryWrapper, or this cast throws.
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }
}
