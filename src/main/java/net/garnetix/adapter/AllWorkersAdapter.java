/*
 * Shows Worker rows with name, post and a circle-cropped photo. Both the row tap and the book-icon
 * tap go to one SimpleItemClickListener, which tells them apart by the view it receives.
 * setWorkerList replaces the whole list. The bookVisible flag is applied on every bind, so the
 * full refresh in setCheckActivity also updates rows already on screen.
 */
package net.garnetix.adapter;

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
import net.garnetix.model.Worker;

/**
 * A company's workers. A tap on the row reaches the listener with the row view, a tap on the book
 * icon with that icon (an ImageView); the icon is shown only after setCheckActivity().
 */
public class AllWorkersAdapter extends RecyclerView.Adapter<AllWorkersAdapter.WorkerHolder> {

    private final SimpleItemClickListener listener;
    /**
     * setWorkerList replaces this list rather than copying it.
     */
    private ArrayList<Worker> workers = new ArrayList<>();
    /**
     * Starts hidden; only setCheckActivity sets it, and nothing here clears it.
     */
    private boolean bookVisible = false;

    public AllWorkersAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setWorkerList(ArrayList<Worker> workers) {
        this.workers = workers;
        notifyDataSetChanged();
    }

    /**
     * Shows the book icon; called when the list is not inside the booking screen.
     */
    public void setCheckActivity() {
        bookVisible = true;
        notifyDataSetChanged();
    }

    @Override
    public WorkerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker, parent, false);
        return new WorkerHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkerHolder holder, int position) {
        Worker worker = workers.get(position);
        holder.name.setText(worker.getUsername());
        holder.post.setText(worker.getPost());
        // getRoundOptions draws the bitmap through CircleBitmapDisplayer and caches it in memory
        // and on disk.
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.photo, Garnetix.getRoundOptions());
        // Set both ways on every bind, because a recycled holder would otherwise keep the last
        // row's visibility.
        holder.book.setVisibility(bookVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    class WorkerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView photo;
        private final TextView name;
        private final TextView post;
        private final ImageView book;

        WorkerHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.worker_photo);
            name = itemView.findViewById(R.id.worker_name);
            post = itemView.findViewById(R.id.worker_post);
            book = itemView.findViewById(R.id.book_icon);
            itemView.setOnClickListener(this);
            // Uses the same onClick as the row, so the listener receives the icon view as v and
            // must compare it to decide between opening the worker and booking.
            book.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it stays right after the list shifts.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
