/*
 * Binds its own list of examples to thumbnails in a grid and reports taps with the adapter
 * position. When a row view is created, its height is set to the parent's measured width divided
 * by COLUMNS. That makes each cell square when the grid is laid out with that many columns.
 * setItems clears the list and goes through addItems, so every change ends in a full redraw.
 */
package net.garnetix.adapter.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Example;

/**
 * Square example photos for a three-column grid. A tap reports the example's position.
 */
public class ExamplesGridAdapter extends RecyclerView.Adapter<ExamplesGridAdapter.ExampleHolder> {

    /**
     * Used only to size row height; the grid's own column count is set wherever its layout manager
     * is built.
     */
    private static final int COLUMNS = 3;

    private final ArrayList<Example> examples = new ArrayList<>();
    private final SimpleItemClickListener listener;

    public ExamplesGridAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<Example> items) {
        examples.clear();
        addItems(items);
    }

    public void addItems(ArrayList<Example> items) {
        examples.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        examples.clear();
        notifyDataSetChanged();
    }

    @Override
    public ExampleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_example_grid, parent, false);
        // The height is fixed once per created view. For example, a parent 1080 px wide gives 1080
        // / 3 = 360 px rows.
        itemView.getLayoutParams().height = parent.getMeasuredWidth() / COLUMNS;
        return new ExampleHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ExampleHolder holder, int position) {
        // Loads the thumbnail link rather than the full image, since cells are a third of the
        // width.
        ImageLoader.getInstance().displayImage(examples.get(position).getThumb(), holder.image, Garnetix.getPhotoOptions());
    }

    @Override
    public int getItemCount() {
        return examples.size();
    }

    class ExampleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView image;

        ExampleHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
