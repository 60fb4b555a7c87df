/*
 * Base class for the sections of a company screen. The constructor inflates the subclass layout
 * through onCreateView and fills its title from getTitle. Callers then set data with setModel and
 * the setters, set listeners with setEvents, and call onBindView to put the data into the views.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.dashboard.DashboardEvent;

public abstract class DashboardWidget extends FrameLayout {

    protected ArrayList<DashboardEvent> events;
    /**
     * Total set by the caller, which can be larger than the number of loaded items. setupCount
     * shows this value, or getCount() when it is zero, and hides the count view when both are
     * zero.
     */
    protected int count;

    private final View containerView;

    public DashboardWidget(Context context) {
        super(context);
        // This runs inside the super constructor, so a subclass field assigned in onCreateView
        // must have no initializer, because the initializer would run later and overwrite it.
        // getTitle must also not depend on subclass fields.
        containerView = onCreateView(LayoutInflater.from(context), this);
        if (containerView == null) return;
        TextView title = containerView.findViewById(R.id.title);
        title.setText(getTitle());
    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parent);

    public abstract void onBindView();

    protected void setupCount() {
        int count = this.count;
        if (count == 0) count = getCount();
        final TextView count_view = containerView.findViewById(R.id.count);
        if (count == 0)
            count_view.setVisibility(GONE);
        else
            count_view.setText(String.valueOf(count));
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public View getContainerView() {
        return containerView;
    }

    public abstract void setModel(JSONArray array);

    /**
     * Subclass click handlers scan this list with instanceof when a click happens, so it must be
     * set before the first click.
     */
    public void setEvents(final ArrayList<DashboardEvent> events) {
        this.events = events;
        initCallbacks();
    }

    @Override
    public abstract String getTag();

    public abstract void initCallbacks();

    public abstract String getTitle();

    public abstract int getCount();

    public void onActivityResult(int requestCode, Intent data) {

    }

}
