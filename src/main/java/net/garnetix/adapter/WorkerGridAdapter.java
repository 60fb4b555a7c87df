/*
 * Shows each Worker as a grid cell with a photo loaded by ImageLoader with the round display
 * options, the username and the post, and forwards a tap on the whole cell to the
 * SimpleItemClickListener with the cell's adapter position. setWorkers keeps the caller's list
 * itself and redraws every cell, so the position a tap reports indexes that same list.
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
 * Worker cells: photo, name and post. A tap reports the worker's position.
 */
public class WorkerGridAdapter extends RecyclerView.Adapter<WorkerGridAdapter.WorkerHolder> {

    /**
     * Empty until setWorkers, so the grid has no cells before data arrives.
     */
    private ArrayList<Worker> workers = new ArrayList<>();
    private final SimpleItemClickListener listener;

    public WorkerGridAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setWorkers(ArrayList<Worker> workers) {
        this.workers = workers;
        notifyDataSetChanged();
    }

    @Override
    public WorkerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_grid, parent, false);
        return new WorkerHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WorkerHolder holder, int position) {
        Worker worker = workers.get(position);
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.photo, Garnetix.getRoundOptions());
        // The cell uses getUsername, while the schedule rows use getName for the same kind of
        // Worker.
        holder.name.setText(worker.getUsername());
        holder.post.setText(worker.getPost());
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    class WorkerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView photo;
        private final TextView name, post;

        WorkerHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            name = itemView.findViewById(R.id.name);
            post = itemView.findViewById(R.id.post);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the cell's place is not
            // known, and the listener receives that value unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
