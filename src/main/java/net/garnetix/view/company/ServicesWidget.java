/*
 * Lists a company's services vertically, with prices in the currency set by setCurrency, and shows
 * a more button when the caller's count is larger than the number of loaded services. setModel
 * appends parsed services, and onBindView passes the currency and list to the adapter. Taps on a
 * service or on the more button go to the ItemClickListener and MoreClickListener entries in
 * events, along with this widget's tag.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;

public class ServicesWidget extends DashboardWidget implements View.OnClickListener {

    private StickyServicesAdapter adapter;

    private final ArrayList<CategoryService> services = new ArrayList<>();
    private Currency currency;

    public ServicesWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_company_services, parent, true);
        final RecyclerView list = view.findViewById(R.id.services);
        adapter = new StickyServicesAdapter(createItemClick());
        adapter.setInfoVisible(false);
        adapter.disableSeparator();
        // Unlike the image strips, this list uses the default vertical orientation.
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof ItemClickListener)
                    ((ItemClickListener) event).onItemClicked(this.services.get(position).getID(), getTag());
            }
        };
    }

    @Override
    public void onBindView() {
        // The button is shown only while fewer services are loaded than count, for example 10 of
        // 25. When count is zero, setupCount falls back to services.size().
        getContainerView().findViewById(R.id.more_button).setVisibility(this.services.size() < count ? VISIBLE : GONE);
        setupCount();
        getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
        // If setCurrency was never called, the adapter receives null here.
        adapter.setCurrency(currency);
        adapter.setAll(this.services);
    }

    @Override
    public void onClick(View view) {
        for (DashboardEvent event : events) {
            if (event instanceof MoreClickListener)
                ((MoreClickListener) event).onMoreClick(getTag());
        }
    }

    @Override
    public void setModel(JSONArray array) {
        // Services are appended and never cleared, so repeated setModel calls add up.
        for (int i = 0; i < array.size(); i++) {
            final CategoryService categoryService = new CategoryService(array.getJSONObject(i), 0, "");
            this.services.add(categoryService);
        }
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.services);
    }

    @Override
    public int getCount() {
        // Falls back to the loaded size, so the count view shows the number of services even when
        // setCount was not called.
        return services.size();
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    @Override
    public String getTag() {
        return "ServicesWidget";
    }

}
