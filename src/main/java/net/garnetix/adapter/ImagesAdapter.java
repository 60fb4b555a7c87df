/*
 * Shows photos picked on the device by local path, plus a trailing add tile. The view type picks
 * the layout: the position equal to paths.size() gets ADD_PHOTO. Every tile, the add tile
 * included, reports taps through the same listener, which can recognise the add tile by its
 * position.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;

/**
 * Tiles of photos picked on the device, followed by one "add photo" tile at position size().
 */
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ViewHolderImage> {

    private static final int PHOTO = 0;
    private static final int ADD_PHOTO = 1;

    private final SimpleItemClickListener listener;
    private ArrayList<String> paths = new ArrayList<>();

    public ImagesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Local file paths; the caller's list is kept, so calling this again after a change refreshes
     * the tiles.
     */
    public void setModel(ArrayList<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 paths, positions 0 to 2 are PHOTO and 3 is ADD_PHOTO; with no paths, position 0
        // is the add tile.
        return position == paths.size() ? ADD_PHOTO : PHOTO;
    }

    @Override
    public ViewHolderImage onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == ADD_PHOTO ? R.layout.list_item_add_photo : R.layout.list_item_photo;
        return new ViewHolderImage(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolderImage holder, int position) {
        if (position < paths.size())
            ImageLoader.getInstance().displayImage("file://" + paths.get(position), (ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the add tile, so the count is at least 1 even with no photos.
        return paths.size() + 1;
    }

    class ViewHolderImage extends RecyclerView.ViewHolder {

        ViewHolderImage(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> listener.onItemClick(v, getAdapterPosition()));
        }
    }
}
