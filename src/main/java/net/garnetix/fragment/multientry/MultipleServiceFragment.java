/*
 * For each source entry of the parent CreateEntryWrapper, shows the worker's name and that
 * worker's discounted services as check boxes. onActivityCreated builds one row per entry, and
 * each row sends its own services request. Each answer fills its row's boxes, pre-ticking the
 * services the wrapper already holds for that entry. Every box click rewrites that entry's
 * services in the wrapper. The next menu item advances the step only when the wrapper validates
 * the workers and services.
 */
package net.garnetix.fragment.multientry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 35: several workers were chosen, and here each gets the services booked with him. Every
 * source entry shows its worker's services (company/services with master); the ticked ones become
 * the services of that entry.
 */
public class MultipleServiceFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Kept from onCreateView so that onActivityCreated can find the container for the rows.
     */
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_services));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the next item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_multiple_services, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu clicks are routed through the activity toolbar to onMenuItemClick here.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // When validation fails, the screen stays on this step and shows a toast.
        if (getWrapper().validateServicesAndWorkers()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.services_not_checked));
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayout area = fragmentView.findViewById(R.id.workers_services);
        // The loop index i is the entry index used with getWorkerIDAt, getServicesAt and
        // setServicesAt.
        for (int i = 0; i < getWrapper().getSources().size(); i++) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_worker_services, area, false);
            area.addView(row);
            // When no worker is found for the id, the row's name is left blank.
            Worker worker = getContext().getWorkerById(getWrapper().getWorkerIDAt(i));
            ((TextView) row.findViewById(R.id.worker_name)).setText(worker == null ? "" : worker.getName());
            queryServices(row, i);
        }
    }

    private void queryServices(View row, int entryIndex) {
        // Each row sends its own request, and the answers may come back in any order. The listener
        // keeps that row and that index, so each answer fills the right row.
        new OkHttpQuery(Queries.discountServices(getContext().getCompanyId(), getContext().getDiscountID(),
                getWrapper().getWorkerIDAt(entryIndex)), createServicesListener(row, entryIndex), row).execute();
    }

    private HttpResponseListener createServicesListener(final View row, final int entryIndex) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // The answer can arrive after the fragment has left, so it is ignored then instead
                // of touching the activity or the wrapper.
                if (!isAdded()) return;
                JSON data = new JSON(answer.getJSONObject("data"));
                Currency currency = new Currency(data.getJSONObject("currency"));
                // Every answer overwrites the company's currency, so with several rows the last
                // answer to arrive decides it.
                getContext().getCompany().setCurrency(currency);
                setupServices(row, entryIndex, parseServices(data), currency);
            }

            @Override
            public void onError(String error, int code) {
                // A null error shows no toast, and the row is left without boxes.
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    /**
     * Same groups as the services list; a group without "services" ends the list.
     */
    private ArrayList<CategoryService> parseServices(JSON data) {
        ArrayList<CategoryService> services = new ArrayList<>();
        // When there is no "list" object, the result is empty and the row shows no services.
        JSON list = data.getJSONObject("list");
        if (list == null) return services;

        for (String key : list.keys()) {
            JSON group = list.getJSONObject(key);
            JSONArray array = group.getArray("services");
            // This is break, not continue, so every group after the first one without "services"
            // is skipped too. For example, with groups A, B (no services) and C, only A's services
            // are listed.
            if (array == null) break;
            for (int i = 0; i < array.size(); i++) {
                // The group key is used as the category id; a key that is not numeric makes
                // parseInt throw.
                services.add(new CategoryService(array.getJSONObject(i), Integer.parseInt(key), group.getString("name")));
            }
        }
        return services;
    }

    private void setupServices(View row, final int entryIndex, final ArrayList<CategoryService> services, Currency currency) {
        LinearLayout area = row.findViewById(R.id.services_area);
        final ArrayList<CheckBox> boxes = new ArrayList<>();
        for (CategoryService service : services) {
            CheckBox box = new CheckBox(getContext());
            box.setText(service.getName() + " — " + GarnetixUtils.getPriceLabel(service.isFloating(), service.getPrice(), currency));
            // Ticks are matched by id, so services the wrapper already holds for this entry show
            // as checked when the row is built again.
            for (CategoryService checked : getWrapper().getServicesAt(entryIndex)) {
                if (checked.getID() == service.getID()) box.setChecked(true);
            }
            // boxes is still filling at this point, but it is complete before any click, holding
            // one box per service in the same order.
            box.setOnClickListener(v -> saveServices(entryIndex, services, boxes));
            boxes.add(box);
            area.addView(box);
        }
    }

    private void saveServices(int entryIndex, ArrayList<CategoryService> services, ArrayList<CheckBox> boxes) {
        ArrayList<CategoryService> checked = new ArrayList<>();
        // Index i of boxes matches index i of services because both lists were built in one pass.
        for (int i = 0; i < services.size(); i++) {
            if (boxes.get(i).isChecked()) checked.add(services.get(i));
        }
        // The entry's list is replaced, not merged; unticking the last box stores an empty list.
        getWrapper().setServicesAt(entryIndex, checked);
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // Assumes the parent is a CreateEntryWrapper; any other parent makes this cast throw.
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }
}
