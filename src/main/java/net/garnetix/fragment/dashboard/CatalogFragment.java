/*
 * Lists companies for the selected city page by page, sending the filter, the search query and the
 * last known location as form parameters. Paging, created in onCreate, runs a query whose listener
 * appends VIP and regular companies to both the companies list and the adapter, then updates the
 * paging state. The companies list outlives the view, so onViewCreated refills the adapter from
 * it. A result from the filter or city screen only sets needUpdate, which makes the next
 * onViewCreated clear everything and reload from the start. Company clicks open a company wrapper,
 * the map item passes the list to a map fragment, and review results adjust the matching company's
 * rating in place.
 */
package net.garnetix.fragment.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.CatalogAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.ChooseCityFragment;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.fragment.review.ReviewsFragment;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.dashboard.CompanyClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Filter;
import net.garnetix.model.Review;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.AnimatorUtil;
import net.garnetix.util.Paging;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends ChildFragment
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener, CompanyClickListener {

    protected CatalogAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected View fragmentView;
    /**
     * Request code that onActivityResult matches to apply a returned filter.
     */
    public static final int FILTER_CODE = 2122222;
    protected Filter filter = new Filter();
    /**
     * Search text that postParams splits on spaces into repeated "query[]" values; updateState
     * resets it to empty.
     */
    private String currentQuery = "";
    private Paging paging;
    /**
     * Keeps every loaded item across view recreation; the map screen and the rating lookups read
     * from it.
     */
    private final ArrayList<Parcelable> companies = new ArrayList<>();
    /**
     * Set by filter or city results and consumed in onViewCreated, which resets and reloads; a
     * successful load clears it.
     */
    private boolean needUpdate = false;
    /**
     * Set to true once the first page (offset 0) has arrived.
     */
    private boolean loaded = false;
    private View onlineShopView;

    /**
     * The catalog is hidden and the error view shown before the null check, so this still happens
     * when the fragment is detached. Error id 666 logs out, and 999 replaces the main views,
     * toolbar and drawer with the full error screen.
     */
    protected void showError(String errorMessage, int errorId) {
        fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
        if (getContext() == null) return;
        getContext().showApp();
        if (errorMessage != null) {
            Garnetix.showToast(errorMessage);
        }

        if (errorId == 666) {
            getContext().logout();
        }

        if (errorId == 999) {
            getContext().findViewById(R.id.main_parent_view).setVisibility(View.GONE);
            getContext().hideToolbar();
            getContext().findViewById(R.id.container).setVisibility(View.GONE);
            getContext().disableDrawer();
            getContext().findViewById(R.id.error_screen).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        // The title and drawer are set on every resume, because child screens such as the message
        // info screen disable the drawer.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.catalog));
        getContext().enableDrawer();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The callback ignores its offset and limit arguments and reads both from paging, so the
        // URL and the form body built by postParams carry the same values.
        this.paging = new Paging((offset, limit) -> {
            OkHttpQuery query = new OkHttpQuery(Queries.companies(
                    Preferences.getInstance().getCity(),
                    paging.getLimit(),
                    paging.getOffset(),
                    filter,
                    Preferences.getInstance().getToken()),
                    loadCatalog(this.paging.getLimit()),
                    postParams(),
                    fragmentView);
            query.execute();
        });
        // Each page asks for 50 items.
        this.paging.setLimit(50);
        this.adapter = new CatalogAdapter();
        this.adapter.setCompanyClick(this);
    }

    @Override
    public void onCompanyClicked(int ID, String title) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putInt("bsID", ID);
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), data, true);
    }

    /**
     * adLimit is the requested page size, used as a lower bound for the count reported to paging.
     */
    protected HttpResponseListener loadCatalog(int adLimit) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject data) throws JSONException {
                // Answers that arrive after the fragment is detached are dropped before any view
                // is touched.
                if (!isAdded()) return;
                JSON dataObj = new JSON(data.getJSONObject("data"));
                JSONArray catalog = dataObj.getArray("catalog");
                JSONArray vip = dataObj.getArray("vip");
                ArrayList<Parcelable> response = new ArrayList<>();
                // The vip array may be absent and is skipped when null; catalog has no null check
                // and must be present. VIP entries come first in each page.
                if (vip != null) {
                    for (int index = 0; index < vip.size(); index++) {
                        response.add(new Company(vip.getJSONObject(index), true));
                    }
                }
                for (int index = 0; index < catalog.size(); index++) {
                    JSON value = catalog.getJSONObject(index);
                    // Catalog entries carrying an "advertising" key are not added as companies.
                    if (!value.contains("advertising")) {
                        response.add(new Company(value, false));
                    }
                }
                companies.addAll(response);
                adapter.addItems(response);
                setupMessage(catalog);
                // Offset 0 means this is the first page, so the app is shown now that initial
                // content exists.
                if (paging.getOffset() == 0) {
                    loaded = true;
                   getContext().showApp();
                }
                // The count passed is never below the page size: 51 parsed items with limit 50
                // gives 51, and 10 items gives 50.
                paging.updateState(Math.max(response.size(), adLimit));
                needUpdate = false;
                // The online shop card appears only when a link is configured, the card is still
                // hidden, and at least one company is loaded.
                if (Garnetix.getOnlineShopLink() != null && onlineShopView.getVisibility() == View.GONE && companies.size() > 0) {
                    onlineShopView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String message, int errorId) {
                showError(message, errorId);
            }
        };
    }

    /**
     * Builds the form body from the current city, paging, filter, query and location. The
     * array-style keys repeat once per value: two districts produce two "district[]" fields, and
     * the query "red nails" produces "query[]" values "red" and "nails".
     */
    private RequestBody postParams() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("city_id", String.valueOf(Preferences.getInstance().getCity().getId()));
        params.add("limit", String.valueOf(this.paging.getLimit()));
        params.add("offset", String.valueOf(this.paging.getOffset()));
        params.add("sort", filter.getSortType());

        for (SimpleItem district : filter.getDistricts()) {
            params.add("district[]", String.valueOf(district.getId()));
        }
        for (SimpleItem metro : filter.getMetros()) {
            params.add("metro[]", String.valueOf(metro.getId()));
        }
        if (!this.currentQuery.isEmpty()) {
            String[] query = this.currentQuery.split(" ");
            if (query.length != 0) {
                for (String queryPart : query) {
                    params.add("query[]", queryPart);
                }
            }
        }
        // The coordinates come from the last point saved in Preferences; updateLocation writes
        // that point before reloading.
        LatLng lastLocation = Preferences.getInstance().getLastGeoPoint();
        params.add("lat", String.valueOf(lastLocation.latitude));
        params.add("lng", String.valueOf(lastLocation.longitude));

        return params.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_catalog, container, false);
        this.onlineShopView = fragmentView.findViewById(R.id.online_shop_card);
        this.onlineShopView.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated into the activity's toolbar and its clicks are routed to this
        // fragment; the filter item itself is looked up in the menu that was passed in.
        getContext().getToolbar().inflateMenu(R.menu.catalog_menu);
        getContext().getToolbar().setOnMenuItemClickListener(this);
        setupFilterIcon(menu.findItem(R.id.filter_settings));
    }

    private void setupFilterIcon(MenuItem filter) {
        filter.setIcon(R.drawable.ic_action_filter);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.filter_settings) {
            startFilter();
        }
        if (item.getItemId() == R.id.map) {
            startMapFragment();
        }
        // Every item click counts as handled, whether or not it matched.
        return true;
    }

    private void startMapFragment() {
        MapCatalogFragment fragment = new MapCatalogFragment();
        Bundle data = new Bundle();
        // The map receives the same list the catalog shows, VIP entries included.
        data.putParcelableArrayList("companies", this.companies);
        getWrapper().setFragment(fragment, data, true);
    }

    private void startFilter() {
        // Both the filter menu item and the empty-state button open the city chooser.
        getWrapper().setFragment(new ChooseCityFragment(), null, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentView.findViewById(R.id.error_view).setOnClickListener(this);
        fragmentView.findViewById(R.id.empty_button).setOnClickListener(this);
        RecyclerView list = fragmentView.findViewById(R.id.beauty_shop_list);
        this.layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        list.setAdapter(this.adapter);
        list.setItemAnimator(new DefaultItemAnimator());
        // When the view is recreated, for example after returning from a company screen, the
        // adapter is refilled from the retained list instead of reloading.
        if (!this.companies.isEmpty()) {
            fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.VISIBLE);
            this.adapter.setItems(this.companies);
            if (Garnetix.getOnlineShopLink() != null && onlineShopView.getVisibility() == View.GONE && companies.size() > 0) {
                onlineShopView.setVisibility(View.VISIBLE);
            }
        }
        // Paging is bound to the new RecyclerView each time the view is created, because the old
        // view is gone.
        this.paging.bindRecyclerView(list);
        if (this.needUpdate) {
            reset();
        }
    }

    /**
     * Paging is reset before load so the next request starts from the first page; the adapter and
     * the list are both cleared so no item appears twice.
     */
    private void reset() {
        this.paging.reset();
        this.adapter.clear();
        this.companies.clear();
        this.paging.load();
    }

    /**
     * True once the view has been inflated at least once.
     */
    public boolean isInit() {
        return fragmentView != null;
    }

    /**
     * The point is saved before reset so that postParams sends the new coordinates.
     */
    protected void updateLocation(LatLng latLng) {
        Preferences.getInstance().setLastLat(latLng.latitude);
        Preferences.getInstance().setLastLng(latLng.longitude);
        reset();
        paging.load();
    }

    /**
     * Narrows the context to the hosting GarnetixActivity; like getActivity, it returns null while
     * the fragment is not attached, which showError checks.
     */
    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    private void setupMessage(JSONArray catalog) {
        // companies already holds this page when this runs, so the empty state shows only when the
        // catalog array is empty and nothing was loaded earlier or from the vip array.
        if (catalog.size() == 0 && companies.isEmpty()) {
            fragmentView.findViewById(R.id.nothing_to_find).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.INVISIBLE);
        } else {
            fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.nothing_to_find).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and each request code selects its own handler; a
        // code of 11 goes to updateState.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AddReviewFragment.ADD_REVIEW_CODE) {
                addNewRating(data);
            }
            if (requestCode == ReviewsFragment.DELETE_REVIEW) {
                removeRating(data);
            }
            if (requestCode == CatalogFragment.FILTER_CODE) {
                updateAfterFilterApply(data);
            }
            if (requestCode == 11) {
                updateState(data);
            }
        }
    }

    /**
     * The company is looked up by the "bsID" extra, defaulting to 0; if no loaded company matches,
     * the review is ignored. The whole adapter is then refreshed.
     */
    public void addNewRating(Intent data) {
        Review review = data.getParcelableExtra("review");
        Company company = findBeautyShopByID(data.getIntExtra("bsID", 0));
        if (company == null) return;
        company.addRating(review.getRating());
        this.adapter.notifyDataSetChanged();
    }

    public void removeRating(Intent data) {
        Review review = data.getParcelableExtra("review");
        Company company = findBeautyShopByID(data.getIntExtra("bsID", 0));
        if (company == null) return;
        // Mirrors addNewRating by removing the deleted review's rating from the matching company.
        company.removeRating(review.getRating());
        this.adapter.notifyDataSetChanged();
    }

    private Company findBeautyShopByID(int id) {
        // The search is linear over the loaded list and returns the first Company with the id,
        // skipping non-Company items.
        for (Parcelable shop : this.companies) {
            if (shop instanceof Company) {
                Company beautyShop = (Company) shop;
                if (beautyShop.getId() == id) {
                    return beautyShop;
                }
            }
        }
        return null;
    }

    /**
     * Stores the chosen city and clears the query and filter, but defers the reload: needUpdate
     * makes the next onViewCreated reset and load.
     */
    public void updateState(Intent settingsIntent) {
        SimpleItem simpleItem = settingsIntent.getParcelableExtra("city");
        Preferences.getInstance().setCity(simpleItem);
        this.currentQuery = "";
        filter.toDefaultInstanceState();
        needUpdate = true;
    }

    public void updateAfterFilterApply(Intent data) {
        // The returned filter replaces the current one entirely; the reload waits for the next
        // onViewCreated.
        this.filter = data.getParcelableExtra("filter");
        needUpdate = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.error_view) {
            // Clicking the error view only hides it and does not start a new load.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }
        if (id == R.id.empty_button) {
            startFilter();
        }
        if (id == R.id.online_shop_card) {
            // The configured online shop link is opened with an ACTION_VIEW intent.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Garnetix.getOnlineShopLink())));
        }
    }

    protected AlphaAnimation show(View view) {
        return AnimatorUtil.show(view, 0f, 0.8f, 500);
    }
}
