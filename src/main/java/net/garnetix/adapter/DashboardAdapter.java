/*
 * Shows dashboard widgets, each of which is itself the row view, and forwards activity results to
 * every widget in list order. setItems replaces the list and records whether it counts as filled.
 * After that, addItem can insert one extra widget. getItemViewType and onCreateViewHolder share
 * viewTypes, so a view type identifies a single widget rather than a layout.
 */
package net.garnetix.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.view.company.DashboardWidget;

public class DashboardAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<DashboardAdapter.DashboardWidgetHolder> {

    private ArrayList<DashboardWidget> widgets = new ArrayList<>();
    /**
     * Only grows, so view-type indices already returned stay valid.
     */
    private final ArrayList<DashboardWidget> viewTypes = new ArrayList<>();
    private boolean isCertificatesAdded = false;
    private boolean itemsSetted = false;


    @Override
    public DashboardWidgetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardWidget widget = viewTypes.get(viewType);
        // A View can have only one parent, and adding one that still has a parent throws, so the
        // widget is first detached from whatever holds it.
        ViewGroup parentWidget = (ViewGroup) widget.getParent();
        if (parentWidget != null) {
            parentWidget.removeView(widget);
        }
        return new DashboardWidgetHolder(widget);
    }

    @Override
    public void onBindViewHolder(DashboardWidgetHolder holder, int position) {
        holder.widget.onBindView();
    }

    public void performActivityResult(int requestCode, Intent data) {
        for (DashboardWidget widget : widgets) {
            widget.onActivityResult(requestCode, data);
        }
    }



    @Override
    public int getItemCount() {
        return widgets.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<DashboardWidget> getItems() {
        return widgets;
    }

    public void setItems(ArrayList<DashboardWidget> widgets, boolean isFilled) {
        this.widgets = widgets;
        notifyDataSetChanged();
        itemsSetted = isFilled;
    }

    public void addItem(DashboardWidget widget, int pos) {
        // isCertificatesAdded is never reset, not even by clear or setItems, so at most one widget
        // is ever inserted. pos must lie between 0 and the current size, or add throws.
        if (widget != null && getItemsSetted() && !isCertificatesAdded) {
            widgets.add(pos, widget);
            notifyItemInserted(pos);
            isCertificatesAdded = true;
        }
    }

    public boolean getItemsSetted() {
        return itemsSetted;
    }

    public void clear() {
        widgets.clear();
        notifyDataSetChanged();
    }

    /**
     * Every widget gets its own view type, its index in viewTypes, which onCreateViewHolder reads
     * back, so each widget gets exactly one holder wherever an insert moves it.
     */
    @Override
    public int getItemViewType(int position) {
        DashboardWidget widget = widgets.get(position);
        if (!viewTypes.contains(widget)) viewTypes.add(widget);
        return viewTypes.indexOf(widget);
    }

    class DashboardWidgetHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder  {

        private final DashboardWidget widget;

        DashboardWidgetHolder(View itemView) {
            super(itemView);
            widget = (DashboardWidget) itemView;
        }
    }
}
