/*
 * Shows a list of workers by username and passes each row tap, as its adapter position, to a
 * SimpleItemClickListener. The caller then calls removeItem to take that row out. setWorkers
 * replaces the whole list, while removeItem drops one row with a targeted notice. The cost field
 * of the shared drop-down row layout is hidden on every row.
 */
package net.garnetix.adapter.multientry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Worker;

/**
 * The selected workers in the action mode's drop-down, in selection order. A tap on a row removes
 * that worker from the selection (through the listener).
 */
public class DropDownWorkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SimpleItemClickListener listener;
    /**
     * Starts empty, so getItemCount is 0 until setWorkers is called.
     */
    private ArrayList<Worker> workers = new ArrayList<>();

    public DropDownWorkersAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list may hold null for a worker that is not found; its row stays empty.
     */
    public void setWorkers(ArrayList<Worker> workers) {
        // Keeps the caller's list object itself, so removeItem also removes from that list.
        this.workers = workers;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // position must be a valid index. remove(int) shifts the later workers down by one, which
        // notifyItemRemoved mirrors so only that row is animated out.
        workers.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drop_down, parent, false);
        return new DropDownHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null worker gets an empty name, and the cost view is hidden whatever the worker.
        Worker worker = workers.get(position);
        ((DropDownHolder) holder).name.setText(worker == null ? "" : worker.getUsername());
        ((DropDownHolder) holder).cost.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    class DropDownHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView name;
        private final TextView cost;

        DropDownHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            cost = itemView.findViewById(R.id.cost);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // While a row is being removed, getAdapterPosition can return RecyclerView.NO_POSITION
            // (-1), and the listener receives that value unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
