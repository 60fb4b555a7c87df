/*
 * Shows discounts in a horizontal pager. It uses a company-scoped adapter, or a general one after
 * setGlobal. setModel appends parsed discounts, and onBindView builds the pager and gives it the
 * list. Taps on a page or on the more button go to the ItemClickListener and MoreClickListener
 * entries in events, along with this widget's tag.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.discount.DiscountCompanyPagerAdapter;
import net.garnetix.adapter.discount.DiscountPagerAdapter;
import net.garnetix.adapter.discount.DiscountsAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Discount;

public class DiscountsWidget extends DashboardWidget implements View.OnClickListener {

    private final ArrayList<Discount> discounts = new ArrayList<>();
    /**
     * Call setGlobal before onBindView. setupViewPager picks the adapter class from this flag, and
     * onBindView uses it to force the more button visible.
     */
    private boolean global = false;
    private PagerAdapter discountAdapter;

    public DiscountsWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.view_company_discounts, parent, true);
    }

    private void setupViewPager(final View view) {
        final ViewPager pager = view.findViewById(R.id.discounts_pager);
        // onBindView casts either adapter to DiscountsAdapter, so any adapter chosen here must
        // implement it.
        discountAdapter = global ? new DiscountPagerAdapter(createItemClick()) :
                new DiscountCompanyPagerAdapter(createItemClick());
        // The height is 180 scaled by density, plus one toolbar height and two small margins. For
        // example, density 2, toolbar 112 and margin 16 give 360 + 112 + 32 = 504 pixels.
        final int height = (int) (180 * Garnetix.getDensity() + Garnetix.getDimen(R.dimen.toolbar_height) + 2 * Garnetix.getDimen(R.dimen.small_margin));
        pager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        pager.setAdapter(discountAdapter);
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            // The tapped page position indexes discounts directly, so the adapter must keep the
            // same order.
            for (DashboardEvent event : events) {
                if (event instanceof ItemClickListener)
                    ((ItemClickListener) event).onItemClicked(this.discounts.get(position).getId(), getTag());
            }
        };
    }

    @Override
    public void onBindView() {
        setupViewPager(getContainerView());
        // The more button shows only when fewer discounts are loaded than count. For example, 5 of
        // 12 shows it. An unset count of 0 hides it unless the widget is global.
        getContainerView().findViewById(R.id.more_button).setVisibility(this.discounts.size() < count ? VISIBLE : GONE);
        setupCount();
        if (global)
            getContainerView().findViewById(R.id.more_button).setVisibility(VISIBLE);
        getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
        ((DiscountsAdapter) discountAdapter).setDiscounts(discounts);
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
        for (int i = 0; i < array.size(); i++) {
            discounts.add(new Discount(array.getJSONObject(i)));
        }
        invalidate();
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.discounts);
    }

    @Override
    public int getCount() {
        return discounts.size();
    }

    public void setGlobal() {
        this.global = true;
    }

    @Override
    public String getTag() {
        return "DiscountsWidget";
    }
    
}
