/*
 * Lists city names and marks at most one row as selected with a visible selector icon. Taps go to
 * the listener with the row position, and the adapter does not change the selection itself. The
 * caller decides whether to call setSelectedPosition, which redraws every row so that both the old
 * and the new selection update.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.SimpleItem;

public class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SimpleItem> cities = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * -1 means nothing is selected; no row index equals it, so every selector stays hidden.
     */
    private int selectedPosition = -1;

    public CityAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_city, parent, false);
        return new ViewHolderCity(itemView);
    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        ViewHolderCity viewHolder = (ViewHolderCity) holder;
        viewHolder.cityName.setText(cities.get(position).getValue());
        // Visibility is set in both cases because recycled holders would otherwise keep a selector
        // from an earlier row. Example: with selectedPosition 2, row 2 shows the selector and rows
        // 0, 1 and 3 hide it.
        viewHolder.selector.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 while nothing is selected.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Stores the given list, not a copy, and redraws all rows. selectedPosition is left unchanged,
     * so it may point at a different city in the new list.
     */
    public void setCities(ArrayList<SimpleItem> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    class ViewHolderCity extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView cityName;
        private final ImageView selector;

        ViewHolderCity(View itemView) {
            super(itemView);
            cityName = (TextView) itemView.findViewById(R.id.city_name);
            selector = (ImageView) itemView.findViewById(R.id.selector_button);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
