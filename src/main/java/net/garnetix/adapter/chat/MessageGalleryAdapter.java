/*
 * Shows images from a list, one thumbnail per row, and loads each link through the shared image
 * loader. The list is held by reference, so the adapter and the caller share its contents; after
 * changing it, the caller calls setImages again to redraw. A tap on the image calls onPhotoClick
 * and a tap on the delete control calls onDeleteClick, both with the adapter position. The adapter
 * removes nothing itself.
 */
package net.garnetix.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.PhotoClickListener;
import net.garnetix.model.ServerImage;

/**
 * Strip of uploaded images waiting to be sent with the next message, each with a delete button.
 */
public class MessageGalleryAdapter extends RecyclerView.Adapter<MessageGalleryAdapter.ViewHolderImage> {

    private final PhotoClickListener listener;
    /**
     * Starts empty, so getItemCount works before setImages is first called.
     */
    private ArrayList<ServerImage> images = new ArrayList<>();

    public MessageGalleryAdapter(PhotoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, so calling this again after a change refreshes the strip.
     */
    public void setImages(ArrayList<ServerImage> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderImage onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_attachment, parent, false);
        return new ViewHolderImage(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderImage holder, int position) {
        ImageLoader.getInstance().displayImage(images.get(position).getLink(), holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ViewHolderImage extends RecyclerView.ViewHolder {

        private final ImageView image;

        ViewHolderImage(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.attachment_image);
            // Both handlers are set once per holder and read the position only at tap time, so a
            // recycled holder reports the row it shows now.
            image.setOnClickListener(v -> listener.onPhotoClick(v, getAdapterPosition()));
            itemView.findViewById(R.id.delete_attachment).setOnClickListener(v -> listener.onDeleteClick(getAdapterPosition()));
        }
    }
}
