/*
 * Shows a paged list of discount campaigns, either for all companies or for the one company given
 * by the "bsID" argument, and opens a discount's detail page on tap. onCreate picks the adapter,
 * onActivityCreated wires the RecyclerView and loads the first page, and the scroll listener asks
 * for the next page once the last row is fully visible. Each response appends its items both to
 * the discounts field and to the adapter, so click positions match list positions. The isLoading
 * and isLoadingFinished flags are shared by the scroll listener and the response handler: they
 * stop the listener from starting a second request while one is pending, and they stop paging
 * after a short page.
 */
package net.garnetix.fragment.discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.discount.DiscountAdapter;
import net.garnetix.adapter.discount.DiscountCompanyListAdapter;
import net.garnetix.adapter.discount.DiscountsAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Discount;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsFragment extends ChildFragment {

    /**
     * Page size sent with each request; a page with fewer items than this marks the end of the
     * list.
     */
    private final static int LIMIT = 5;
    /**
     * Every item loaded so far, in server order; its size is the offset of the next page, and
     * click positions index into it.
     */
    private final ArrayList<Discount> discounts = new ArrayList<>();
    private DiscountsAdapter adapter;
    private LinearLayoutManager manager;
    private boolean isLoading = false;
    /**
     * Becomes true after a short page and then stays true, so no further pages are requested and
     * later responses are dropped.
     */
    private boolean isLoadingFinished;
    private int companyId;
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.discounts));
        if (getContext() instanceof GarnetixActivity) {
            if (getWrapper().isDrawerEnabled()) {
                ((GarnetixActivity) getContext()).enableDrawer();
            } else {
                ((GarnetixActivity) getContext()).disableDrawer();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt gives 0 when the key is missing, so a missing id is treated like the
        // all-companies list.
        companyId = getArguments().getInt("bsID");
        setHasOptionsMenu(true);

        // 0 selects the general discount list, and any other id selects the list for that company.
        if (companyId == 0) {
            adapter = new DiscountAdapter(createItemClickListener());
        } else {
            adapter = new DiscountCompanyListAdapter(createItemClickListener());
        }
    }

    public RecyclerView.OnScrollListener loadListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (discounts.isEmpty()) {
                    return;
                }

                int lastItem = manager.findLastCompletelyVisibleItemPosition();
                // Example: with 10 items loaded, reaching position 9 starts a request at offset
                // 10, and isLoading blocks repeats until the response or error arrives.
                if (lastItem >= discounts.size() - 1 && !isLoading && !isLoadingFinished) {
                    isLoading = true;
                    query();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return fragmentView = inflater.inflate(R.layout.fragment_discounts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.discount_list);
        recyclerView.setLayoutManager(manager = new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(loadListener());
        recyclerView.setAdapter((RecyclerView.Adapter) adapter);

        // If the view is recreated while this fragment instance still holds loaded items, they are
        // given back to the adapter instead of being fetched again.
        if (discounts.isEmpty()){
            query();
        } else {
            adapter.setDiscounts(discounts);
        }
    }


    private void query() {
        // The offset is the number of items already held, so each page starts right after the
        // items of earlier pages.
        OkHttpQuery query = new OkHttpQuery(
                Queries.getCampaigns(
                        LIMIT,
                        discounts.size(),
                        companyId,
                        Preferences.getInstance().getCity().getId()
                ), discountsListener(), fragmentView);

        query.execute();
    }

    private SimpleItemClickListener createItemClickListener() {
        return (view, position) -> {
            Bundle bundle = new Bundle();
            // Relies on discounts and the adapter receiving the same items in the same order.
            bundle.putInt("discount_id", discounts.get(position).getId());

            getWrapper().setFragment(new DiscountFragment(), bundle, true);
        };
    }

    private HttpResponseListener discountsListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                isLoading = false;
                // A response that arrives after the end was reached is dropped.
                if (isLoadingFinished) {
                    return;
                }

                JSON json = new JSON(response.getJSONObject("data"));
                JSONArray jsonArray = json.getArray("list");
                ArrayList<Discount> discountList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    discountList.add(new Discount(jsonArray.getJSONObject(i)));
                }

                discounts.addAll(discountList);
                adapter.addDiscounts(discountList);

                // The empty message appears only when nothing at all has been loaded, not when a
                // later page comes back empty.
                if (discounts.isEmpty()){
                    fragmentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
                }

                // A page shorter than the limit means there is nothing more to load
                if (discountList.size() < LIMIT) {
                    // Example: pages of 5, 5 and 3 end paging after the third; with exactly 10
                    // items, the third request comes back with 0 items and ends it.
                    isLoadingFinished = true;
                }
            }

            @Override
            public void onError(String error, int status) {
                // A later scroll asks for the page again.
                isLoading = false;
                Garnetix.showToast(error);
            }
        };
    }
}
