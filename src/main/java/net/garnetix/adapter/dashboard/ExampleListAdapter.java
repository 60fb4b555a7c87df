/*
 * Keeps its own list of examples and binds each one to a card with a photo, a round icon, a name,
 * an address and a like count. The count's drawable shows whether the example is a favorite. The
 * company flag chooses whose icon and name the card shows: the worker's when set and the company's
 * otherwise, and changing it redraws every card. setItems clears the list and then goes through
 * addItems, so both end with a full redraw, while remove reports a single removal. The three
 * tappable views share one handler, and the listener tells them apart by the view it receives.
 */
package net.garnetix.adapter.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Example;

/**
 * Example cards: the photo, who made it, the likes and a booking button. The listener gets the
 * tapped view: favorites_count, company_area or entry_button.
 */
public class ExampleListAdapter extends RecyclerView.Adapter<ExampleListAdapter.ExampleHolder> {

    /**
     * The adapter owns this list: incoming items are copied in, and the caller's list is not kept.
     */
    private final ArrayList<Example> examples = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * Inside one company the card names the master of the example instead of the company.
     */
    private boolean company = false;

    public ExampleListAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setCompany(boolean company) {
        this.company = company;
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Example> items) {
        examples.clear();
        addItems(items);
    }

    public void addItems(ArrayList<Example> items) {
        examples.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Removing shifts the later items down by one. notifyItemRemoved lets RecyclerView animate
        // the change and renumber those rows. The position must lie in 0..size-1, or ArrayList
        // throws IndexOutOfBoundsException.
        examples.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        examples.clear();
        notifyDataSetChanged();
    }

    @Override
    public ExampleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_example, parent, false);
        return new ExampleHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ExampleHolder holder, int position) {
        Example example = examples.get(position);
        ImageLoader.getInstance().displayImage(example.getImage(), holder.image, Garnetix.getPhotoOptions());
        // The same flag chooses both the icon and the name below, so the two always belong to the
        // same party.
        ImageLoader.getInstance().displayImage(company ? example.getWorkerIcon() : example.getCompanyIcon(),
                holder.icon, Garnetix.getRoundOptions());
        holder.name.setText(company ? example.getWorkerName() : example.getCompanyName());
        holder.address.setText(example.getAddress());
        holder.favoritesCount.setText(String.valueOf(example.getCount()));
        // Only the left drawable is set, and the zeros clear the top, right and bottom ones.
        holder.favoritesCount.setCompoundDrawablesWithIntrinsicBounds(example.isFavorite() ?
                R.drawable.ic_favorite_on : R.drawable.ic_favorite_off, 0, 0, 0);
    }

    @Override
    public int getItemCount() {
        return examples.size();
    }

    class ExampleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView image, icon;
        private final TextView name, address, favoritesCount;

        ExampleHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            address = itemView.findViewById(R.id.address);
            favoritesCount = itemView.findViewById(R.id.favorites_count);
            favoritesCount.setOnClickListener(this);
            itemView.findViewById(R.id.company_area).setOnClickListener(this);
            itemView.findViewById(R.id.entry_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // v is one of the three views wired above. The position is -1
            // (RecyclerView.NO_POSITION) while the row is being removed.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
