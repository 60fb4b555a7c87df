/*
 * Shows one service in detail: its name, its price with the currency abbreviation, its duration,
 * an optional description, and the masters who offer it, each with that master's own entry for the
 * service. On first display it posts the company and service ids to the service-info query, and
 * the reply handler fills the fields and draws the views. If the fields are already set when the
 * view is rebuilt, the views are drawn again without a new request. The record button and a tap on
 * a master row pass the chosen service back to the wrapper under the services request code; inside
 * EntryActivity both do nothing, and the record button is hidden.
 */
package net.garnetix.fragment.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.WorkerServicesAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.TextFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDescriptionFragment extends ChildFragment implements View.OnClickListener {

    private View fragmentView;
    /**
     * Set from the is_worker argument; when true the masters area is hidden.
     */
    private boolean worker;
    private int serviceId;
    private int companyId;
    private Currency currency;
    private String description;
    private CategoryService service;
    /**
     * Filled in the same loop as services, so index i of both lists belongs to the same master;
     * row clicks rely on this pairing.
     */
    private ArrayList<Worker> workers;
    private ArrayList<CategoryService> services;
    private WorkerServicesAdapter servicesAdapter;

    @Override
    public void onResume() {
        super.onResume();

        // Only a GarnetixActivity host has its drawer disabled; any host gets the title.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }

        getContext().setCurrentTitle(Garnetix.getStr(R.string.service_description));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and attached to each new RecyclerView in
        // setupRecyclerView.
        servicesAdapter = new WorkerServicesAdapter(createServicesClickListener());
    }

    private SimpleItemClickListener createServicesClickListener() {
        return (view, position) -> {

            if (getContext() instanceof EntryActivity) {
                return;
            }

            Intent intent = new Intent();
            // The master's own entry is reused but given the main service's id and name, so the
            // result carries the main service id with the other fields of that master's entry; the
            // change stays in the services list.
            CategoryService servInfo = services.get(position);
            ArrayList<CategoryService> list = new ArrayList<>();
            list.add(servInfo);
            servInfo.setId(service.getID());
            servInfo.setName(service.getName());
            // Unlike the record button, a row click also names the master, read from workers at
            // the same index.
            intent.putExtra("master_id", workers.get(position).getID());
            intent.putExtra("services", list);
            getWrapper().onActivityResult(ServicesFragment.SERVICES_CODE, Activity.RESULT_OK, intent);
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_services_description, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null here, and currency must be present because setupViews
        // reads its abbreviation.
        worker = getArguments().getBoolean("is_worker");
        serviceId = getArguments().getInt("service_id");
        companyId = getArguments().getInt("bsID");
        currency = getArguments().getParcelable("currency");

        if (getContext() instanceof EntryActivity) {
            fragmentView.findViewById(R.id.record_button).setVisibility(View.GONE);
        }

        setupRecyclerView();

        fragmentView.findViewById(R.id.description_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.record_button).setOnClickListener(this);

        // service stays null until the first reply arrives; if the fragment keeps its fields while
        // its view is rebuilt, the loaded data is drawn again without another request.
        if (service == null) {
            query();
        } else {
            setupViews();
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.workers_list);

        if (worker) {
            fragmentView.findViewById(R.id.workers_area).setVisibility(View.GONE);
        }

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(servicesAdapter);
    }

    @Override
    public void onClick(View v) {

        //запись на услугу
        if (v.getId() == R.id.record_button) {

            if (getContext() instanceof EntryActivity) {
                return;
            }

            Intent intent = new Intent();
            ArrayList<CategoryService> list = new ArrayList<>();
            // Only the main service is sent, with no master id, so no particular master is chosen.
            list.add(service);
            intent.putExtra("services", list);
            getWrapper().onActivityResult(ServicesFragment.SERVICES_CODE, Activity.RESULT_OK, intent);
        }

        //переход на фрагмент с текстом об услуге
        if (v.getId() == R.id.description_button) {
            startDescription();
        }
    }

    private void startDescription() {
        Bundle bundle = new Bundle();
        // description can be null, but the button that leads here is made visible only when it is
        // not.
        bundle.putString("text", description);
        getWrapper().setFragment(new TextFragment(), bundle, true);
    }

    private void setupViews() {
        fragmentView.findViewById(R.id.service_view).setVisibility(View.VISIBLE);
        if (description != null) {
            fragmentView.findViewById(R.id.description_button).setVisibility(View.VISIBLE);
            // The local TextView shadows the field, hence this.description for the text.
            TextView description = fragmentView.findViewById(R.id.description);
            description.setText(this.description);
        }
        // Hands the parallel lists and the currency to the masters list, then fills the header;
        // the cost is the price, a space and the abbreviation, so 1500 and RUB read "1500 RUB".
        servicesAdapter.setData(services, workers, currency);
        ((TextView) fragmentView.findViewById(R.id.service_name)).setText(service.getName());
        ((TextView) fragmentView.findViewById(R.id.cost)).setText(service.getPrice() + " " + currency.getAbbr());
        ((TextView) fragmentView.findViewById(R.id.time)).setText(DateUtil.getUiTime(service.getTime(), true));
    }

    public void query() {
        new OkHttpQuery(Queries.serviceInfo(), createServiceListener(), createPost(), fragmentView).execute();
    }

    private HttpResponseListener createServiceListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The reply's data object holds the service fields, its description and a masters
                // array, and each master carries its own nested service object.
                JSON data = new JSON(response.getJSONObject("data"));
                service = new CategoryService(data);
                description = data.getString("description");
                JSONArray array = data.getArray("masters");
                // Both lists are replaced rather than appended to, so a repeated query does not
                // duplicate rows.
                workers = new ArrayList<>();
                services = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    JSON master = array.getJSONObject(i);
                    workers.add(new Worker(master));
                    services.add(new CategoryService(master.getJSONObject("service")));
                }
                setupViews();
            }

            @Override
            public void onError(String error, int code) {
                // On failure only a toast is shown; service stays null, so the next
                // onActivityCreated queries again.
                Garnetix.showToast(error);
            }
        };
    }

    private RequestBody createPost() {
        FormBody.Builder builder = new FormBody.Builder();
        // Sent as form fields: company 12 and service 40 give company=12&id=40.
        builder.add("company", String.valueOf(companyId));
        builder.add("id", String.valueOf(serviceId));
        return builder.build();
    }
}
