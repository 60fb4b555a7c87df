package net.garnetix.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * RecyclerView adapter over its own copy of a list, with a selection kept by item id (not by
 * position) in the order the items were selected.
 */
public abstract class RecyclerArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final ArrayList<T> items = new ArrayList<>();
    private final ArrayList<Integer> selectedItems = new ArrayList<>();

    /**
     * Copies the list, so later changes to the caller's list do not reach the adapter.
     */
    public void setAll(ArrayList<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void add(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void add(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(ArrayList<T> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void remove(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void toggleSelection(int id) {
        if (isSelected(id))
            selectedItems.remove(Integer.valueOf(id));
        else
            selectedItems.add(id);
        notifyDataSetChanged();
    }

    public boolean isSelected(int id) {
        return selectedItems.contains(id);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Ids of the selected items, in the order they were selected.
     */
    public ArrayList<Integer> getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }
}
