/*
 * Shows one plain dot view per page, with the count set by setSize. On bind, each dot's selected
 * state comes from selectedPosition, so a selector drawable can mark the current page. Each setter
 * redraws all the dots.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.R;

/**
 * Row of dots under a pager, with the dot of the shown page marked.
 */
public class IndicatorAdapter extends RecyclerView.Adapter<IndicatorAdapter.ViewHolderDot> {

    private int size;
    /**
     * Starts at 0; a value outside 0 to size-1 leaves no dot selected.
     */
    private int selectedPosition;

    public void setSize(int size) {
        this.size = size;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderDot onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderDot(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dot, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolderDot holder, int position) {
        // Set to false as well as true, so a recycled dot does not stay marked.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return size;
    }

    static class ViewHolderDot extends RecyclerView.ViewHolder {

        ViewHolderDot(View itemView) {
            super(itemView);
        }
    }
}
