/*
 * Binds a list of ImagesURL to thumbnail tiles, loading each thumb URL through the shared
 * ImageLoader with the photo options that honour EXIF orientation. setImagesURLs swaps in a new
 * list and redraws every tile. Each holder passes its tap straight to the listener along with the
 * holder's current adapter position.
 */
package net.garnetix.adapter;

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
import net.garnetix.model.ImagesURL;

/**
 * Strip of photo thumbnails. A tap reports the thumbnail's position.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    /**
     * setImagesURLs replaces this list rather than copying it; it starts empty, so getItemCount is
     * 0 before the first call.
     */
    private ArrayList<ImagesURL> imagesURLs = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * Read only in onCreateViewHolder, so setting it after rows exist leaves those tiles at their
     * inflated size.
     */
    private boolean big = false;

    public AlbumAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Larger tiles; must be called before the first rows are created.
     */
    public void setBig() {
        big = true;
    }

    public void setImagesURLs(ArrayList<ImagesURL> imagesURLs) {
        this.imagesURLs = imagesURLs;
        notifyDataSetChanged();
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album, parent, false);
        if (big) {
            // getDimen returns pixels and the cast truncates, e.g. 120.75 becomes 120; width and
            // height get the same value, so the tiles are square.
            int size = (int) Garnetix.getDimen(R.dimen.album_big_tile);
            itemView.getLayoutParams().width = size;
            itemView.getLayoutParams().height = size;
        }
        return new AlbumHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        // The thumb URL is shown, not the full image; getPhotoOptions caches it in memory and on
        // disk and applies EXIF rotation.
        ImageLoader.getInstance().displayImage(imagesURLs.get(position).getThumb(), holder.image, Garnetix.getPhotoOptions());
    }

    @Override
    public int getItemCount() {
        return imagesURLs.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView image;

        AlbumHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not bind time, so it still matches after items
            // shift.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
