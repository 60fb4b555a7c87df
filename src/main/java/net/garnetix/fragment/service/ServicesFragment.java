/*
 * Lists a company's services grouped under sticky category headers and lets the user pick up to
 * five of them through an action mode; the query takes the company, discount and master ids. The
 * list is fetched into serviceList only while that list is empty. searchList is the copy currently
 * shown, and click positions index into it, so every filter replaces searchList and the adapter
 * contents together. When a wrapper is present, each pick is reported to it as an add or remove
 * result, and the next button sends the final choice to the wrapper or to the host activity. Picks
 * are kept in the arguments across pauses and applied again once rows are loaded.
 */
package net.garnetix.fragment.service;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.fragment.ActionModeSelection;
import net.garnetix.fragment.multientry.DropDownServicesAdapter;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends ActionModeSelection<StickyServicesAdapter, DropDownServicesAdapter> {

    /**
     * Request codes passed to onActivityResult: SERVICES_CODE carries the picked list, and
     * SERVICE_INFO carries one service's id for its details.
     */
    public static final int SERVICES_CODE = 231;
    public static final int SERVICE_INFO = 22213;

    private SearchView searchView;
    private int companyID;
    private int workerID;
    private int discountId;
    private Currency currency;
    /**
     * Picks made before the view was built or before the last pause; read from the services
     * argument and written back in onPause and onNextClick.
     */
    private ArrayList<CategoryService> selectedItems;
    /**
     * The full loaded list, final and never cleared; parseServices appends to it.
     */
    private final ArrayList<CategoryService> serviceList = new ArrayList<>();
    private ArrayList<CategoryService> searchList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        // On first display the list is still empty, so the reply handler applies the selection;
        // when the view is rebuilt from a loaded list, it is applied here.
        if (!serviceList.isEmpty()) {
            readSelection();
        }

        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
            // A master id takes priority over a discount id; zero means the argument was absent.
            if (workerID != 0) {
                getContext().setCurrentTitle(Garnetix.getStr(R.string.worker_services));
            } else if (discountId != 0) {
                getContext().setCurrentTitle(Garnetix.getStr(R.string.discount_services));
            } else {
                getContext().setCurrentTitle(Garnetix.getStr(R.string.all_bs_services));
            }
        } else {
            getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_services));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_all_services, container, false);
        return fragmentView;
    }

    @Override
    protected StickyServicesAdapter onCreateAdapter() {
        StickyServicesAdapter adapter = new StickyServicesAdapter(createServiceClickListener());
        // The info icon is shown unless the visible argument is false; a missing argument counts
        // as true.
        adapter.setInfoVisible(getArguments().getBoolean("visible", true));
        return adapter;
    }

    private SimpleItemClickListener createServiceClickListener() {
        return (view, position) -> {

            // A tap on the info icon opens details instead of changing the selection.
            if (view.getId() == R.id.info_icon) {
                startServiceInfo(searchList.get(position).getID());
                return;
            }

            actionClicked = true;
            // The first pick starts the action mode, and later picks reuse it.
            if (actionMode == null) {
                actionMode = getContext().getToolbar().startActionMode(this);
            }

            CategoryService serv = searchList.get(position);
            int id = serv.getID();

            // Five picks at most: with five selected, tapping a sixth unselected service only
            // shows a toast, while tapping one of the five still deselects it.
            if (listAdapter.getSelectedCount() >= 5 && !listAdapter.isSelected(id)) {
                Garnetix.showToast(R.string.you_can_choose_only_five_services);
            } else {
                toggleSelection(serv.getID());
                sendActionsToWrapper(serv);
                // This full data change also fires onChanged, which refreshes the sticky headers
                // registered in setupRecyclerView.
                listAdapter.notifyDataSetChanged();
            }
        };
    }

    //переходим на детальную информацию о услуге
    private void startServiceInfo(int serviceId) {
        Intent intent = new Intent();
        intent.putExtra("service_id", serviceId);
        // currency stays null until the services reply has arrived.
        intent.putExtra("currency", currency);

        if (getWrapper() != null) {
            getWrapper().onActivityResult(SERVICE_INFO, Activity.RESULT_OK, intent);
        }
    }

    //сообщаем обертке о выборе или отмене выбора услуги
    private void sendActionsToWrapper(CategoryService service) {
        if (getWrapper() != null) {
            Intent intent = new Intent();
            intent.putExtra("service", service);

            // Checked after toggleSelection, so a selected state means the tap just added the
            // service.
            if (listAdapter.isSelected(service.getID())) {
                //добавляем услугу
                getWrapper().onActivityResult(CreateEntryWrapper.ADD_SERVICE, Activity.RESULT_OK, intent);
            } else {
                //убираем услугу
                getWrapper().onActivityResult(CreateEntryWrapper.REMOVE_SERVICE, Activity.RESULT_OK, intent);
            }
        }
    }

    //читаем выбранные услуги
    private void readSelection() {
        if (selectedItems == null) {
            return;
        }

        // Nothing is marked while no rows are shown; otherwise each stored id is marked through
        // the adapter and the action mode is shown.
        if (!searchList.isEmpty()) {
            for (CategoryService serv : selectedItems) {
                listAdapter.toggleSelection(serv.getID());
            }
            showActionMode();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing int argument reads as zero, which onResume treats as no discount or master.
        discountId = getArguments().getInt("discount_id");
        workerID = getArguments().getInt("master_id");
        companyID = getArguments().getInt("bsID");
        searchView = fragmentView.findViewById(R.id.search_view);
        setupSearchView();
        searchView.setOnQueryTextListener(createSearchListener());
        // May be null when no services argument was given, and then readSelection does nothing.
        selectedItems = getArguments().getParcelableArrayList("services");
        setupRetryButton();
        setupRecyclerView();
        setupContent();
    }

    private void setupContent() {
        // A serviceList that is already loaded is shown again without a request.
        if (!serviceList.isEmpty()) {
            fragmentView.findViewById(R.id.services_area).setVisibility(View.VISIBLE);
            searchList = new ArrayList<>(serviceList);
            getListAdapter().setAll(serviceList);
        } else {
            queryServices();
        }
    }

    private void queryServices() {
        new OkHttpQuery(Queries.discountServices(companyID, discountId, workerID),
                createServicesListener(), fragmentView).execute();
    }

    private HttpResponseListener createServicesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The reply can arrive after the fragment is detached; it is then dropped so no
                // view or resource is touched.
                if (!isAdded()) {
                    return;
                }

                JSON json = new JSON(response.getJSONObject("data"));
                parseServices(json);
                fragmentView.findViewById(R.id.services_area).setVisibility(View.VISIBLE);
                // searchList is refreshed before the adapter gets the rows, keeping click
                // positions aligned with what is shown.
                searchList = new ArrayList<>(serviceList);
                // The currency goes to the adapter before the rows do.
                currency = new Currency(json.getJSONObject("currency"));
                getListAdapter().setCurrency(currency);
                getListAdapter().setAll(serviceList);
                // The stored picks are applied only now, when their ids match loaded rows.
                readSelection();
            }

            @Override
            public void onError(String error, int code) {
                // error may be null; the error view with its retry button is shown either way.
                if (error != null) {
                    Garnetix.showToast(error);
                }
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void parseServices(JSON data) {
        // list is an object keyed by group id strings, each holding a name and a services array;
        // every service is tagged with its group id and name for the sticky headers.
        JSON list = data.getJSONObject("list");

        if (list == null) {
            return;
        }

        for (String key : list.keys()) {
            // A key that is not a whole number makes parseInt throw NumberFormatException.
            int groupId = Integer.parseInt(key);
            String groupName = list.getJSONObject(key).getString("name");
            JSONArray services = list.getJSONObject(key).getArray("services");

            if (services == null) {
                return;
            }

            for (int i = 0; i < services.size(); i++) {
                JSON service = services.getJSONObject(i);
                CategoryService serv = new CategoryService(service, groupId, groupName);
                serviceList.add(serv);
            }
        }
    }

    private void setupSearchView() {
        // Expanded but unfocused, so the field is shown without opening the keyboard;
        // setIconifiedByDefault(false) keeps it from collapsing to an icon.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setIconifiedByDefault(false);
        searchView.findViewById(androidx.appcompat.R.id.search_plate).setBackgroundColor(Garnetix.getClr(R.color.white));
        searchView.findViewById(androidx.appcompat.R.id.search_edit_frame).setBackgroundColor(Garnetix.getClr(R.color.white));
        TextView searchTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchView.setQueryHint(Garnetix.getStr(R.string.search));
        searchTextView.setHintTextColor(Garnetix.getClr(R.color.body_text_4));
        ((ImageView) searchView.findViewById(R.id.search_mag_icon)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_search));
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, because filtering already runs on each text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onTextChange(newText);
                return true;
            }
        };
    }

    public void onTextChange(String newText) {
        searchList = new ArrayList<>();

        if (serviceList == null) {
            return;
        }

        if (serviceList.isEmpty()) {
            return;
        }

        // A case-insensitive substring test: "cut" matches "Haircut", an empty query matches every
        // named service, and a service without a name never matches.
        for (CategoryService serviceInfo : serviceList) {
            if (serviceInfo.getName() != null && FormatUtils.toLowerCase(serviceInfo.getName()).contains(FormatUtils.toLowerCase(newText))) {
                searchList.add(serviceInfo);
            }
        }

        // The adapter gets the same list that click positions index into.
        getListAdapter().setAll(searchList);
    }

    private void setupRetryButton() {
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(v -> {
            // Hides the error view and repeats the same request.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            queryServices();
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.all_services_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(listAdapter);
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        recyclerView.addItemDecoration(headersDecor);
        // The sticky header decoration caches its headers, so they are rebuilt after every full
        // data change.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    @Override
    protected DropDownServicesAdapter onCreateDropDownAdapter() {
        DropDownServicesAdapter adapter = new DropDownServicesAdapter(createSelectedItemsListener());
        // Uses the currency held at the moment the adapter is created.
        adapter.setCurrency(currency);
        return adapter;
    }

    @Override
    public void setupAdapter(int count) {
        ArrayList<CategoryService> services = new ArrayList<>();
        // Dropdown rows follow the adapter's selected-id order; findServiceByID gives null for an
        // id that is not in serviceList.
        for (int id : getListAdapter().getSelectedItems()) {
            services.add(findServiceByID(id));
        }
        getDropDownAdapter().setServiceList(services);
    }

    private SimpleItemClickListener createSelectedItemsListener() {
        return (view, position) -> {
            // The id is read before toggling, because toggling deselects it and shifts the
            // selected list that position indexes.
            int selectedItemId = getListAdapter().getSelectedItems().get(position);
            toggleSelection(selectedItemId);
            getDropDownAdapter().removeItem(position);

            if (getWrapper() != null) {
                Intent intent = new Intent();
                CategoryService service = findServiceByID(selectedItemId);
                intent.putExtra("service", service);
                getWrapper().onActivityResult(CreateEntryWrapper.REMOVE_SERVICE, Activity.RESULT_OK, intent);
            }
        };
    }

    @Override
    protected Spannable createActionText(int count) {
        SpannableString text = new SpannableString(Garnetix.getStr(R.string.services_selected, String.valueOf(count)));
        // The span covers the whole text, so the count line is drawn in white.
        text.setSpan(new ForegroundColorSpan(Garnetix.getClr(R.color.white)), 0, text.length(), 0);
        return text;
    }

    @Override
    public String getActionButtonText() {
        // Next when a wrapper is present, OK when the fragment stands alone.
        return Garnetix.getStr(getWrapper() != null ? R.string.next : R.string.ok);
    }

    //если контекстное меню закрылось
    @Override
    public void onDestroyActionMode() {
        // Closing the action mode tells the wrapper to drop every entry, with no intent data.
        if (getWrapper() != null) {
            getWrapper().onActivityResult(CreateEntryWrapper.REMOVE_ALL_ENTRIES, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onNextClick() {
        // Kept in the field so that onPause and a later readSelection start from these picks.
        selectedItems = getSelectedItems();
        Intent intent = new Intent();
        intent.putExtra("currency", currency);
        intent.putExtra("discount_id", discountId);

        // A CreateEntryWrapper has already received each add and remove, so it gets only the
        // currency and discount id; other hosts get the full list in the services extra.
        if (getWrapper() instanceof CreateEntryWrapper) {
            getWrapper().onActivityResult(CreateEntryWrapper.NEXT_CODE, Activity.RESULT_OK, intent);
        } else {
            actionClicked = true;
            intent.putExtra("services", selectedItems);

            // Without a wrapper the host activity takes the result directly, and this fragment is
            // popped from the back stack.
            if (getWrapper() == null) {
                getContext().onActivityResult(SERVICES_CODE, Activity.RESULT_OK, intent);
                popBackStack();

                return;
            }
            getWrapper().onActivityResult(SERVICES_CODE, Activity.RESULT_OK, intent);
            destroyManually(false);
        }
    }

    //ищем услугу по ее ID
    private CategoryService findServiceByID(int id) {
        // Searches the full list rather than the filtered one, so picks hidden by a search still
        // resolve; returns null when no service has the id.
        for (CategoryService servInfo : serviceList) {
            if (servInfo.getID() == id) {
                return servInfo;
            }
        }
        return null;
    }

    //выбранные услуги
    private ArrayList<CategoryService> getSelectedItems() {
        ArrayList<CategoryService> services = new ArrayList<>();
        for (int id : getListAdapter().getSelectedItems()) {
            services.add(findServiceByID(id));
        }
        return services;
    }

    @Override
    public void onPause() {
        // The pause below clears the selection; the services picked so far are marked again on
        // resume, also in a rebuilt view, as the wrapper still holds them.
        selectedItems = getSelectedItems();
        // onActivityCreated reads this argument back, so a rebuilt view starts from these picks.
        getArguments().putParcelableArrayList("services", selectedItems);
        super.onPause();
        // The keyboard is hidden and the search field unfocused when the fragment pauses.
        Garnetix.hideKeyboard(getContext());
        searchView.clearFocus();
    }
}
