/*
 * Shows one row per worker with his price and duration for the service, and checks the radio of
 * the worker whose id equals checkedWorkerID. Row taps go to the SimpleItemClickListener as
 * adapter positions. setModels takes two parallel lists where services[i] belongs to workers[i].
 * The row count follows workers, so services must be at least as long. clear swaps in new empty
 * lists and rebinds.
 */
package net.garnetix.adapter.multientry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;

/**
 * The workers who offer the one service of the entry, each with his price and duration of it; the
 * checked worker is marked. Workers and services are parallel lists.
 */
public class ServiceWorkersAdapter extends RecyclerView.Adapter<ServiceWorkersAdapter.WorkerHolder> {

    private final SimpleItemClickListener listener;
    private ArrayList<Worker> workers = new ArrayList<>();
    private ArrayList<CategoryService> services = new ArrayList<>();
    /**
     * Stays 0 until set. A row is checked only when its worker's id equals this value.
     */
    private int checkedWorkerID;

    public ServiceWorkersAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setCheckedWorkerID(int checkedWorkerID) {
        this.checkedWorkerID = checkedWorkerID;
        notifyDataSetChanged();
    }

    /**
     * Both lists are kept as given, and index i of one must match index i of the other.
     */
    public void setModels(ArrayList<Worker> workers, ArrayList<CategoryService> services) {
        this.workers = workers;
        this.services = services;
        notifyDataSetChanged();
    }

    /**
     * New lists are assigned instead of emptying the old ones, so the caller's lists stay
     * unchanged.
     */
    public void clear() {
        workers = new ArrayList<>();
        services = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public WorkerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_service, parent, false);
        return new WorkerHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkerHolder holder, int position) {
        Worker worker = workers.get(position);
        CategoryService service = services.get(position);
        // A worker missing from the company's list (null) keeps an empty name.
        holder.name.setText(worker == null ? "" : worker.getUsername());
        // For a missing worker, null is passed as the image URL.
        ImageLoader.getInstance().displayImage(worker == null ? null : worker.getThumb(), holder.photo, Garnetix.getRoundOptions());
        // A floating price gets the from_ot string and a space before it. A floating price of 500
        // shows as that string, then " 500"; a fixed price shows just "500".
        holder.cost.setText((service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " : "") + service.getPrice());
        holder.time.setText(DateUtil.getUiTime(service.getTime(), true));
        // A missing worker is never checked.
        holder.radio.setChecked(worker != null && worker.getID() == checkedWorkerID);
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    class WorkerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView photo;
        private final TextView name;
        private final TextView cost;
        private final TextView time;
        private final RadioButton radio;

        WorkerHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.worker_photo);
            name = itemView.findViewById(R.id.worker_name);
            cost = itemView.findViewById(R.id.service_cost);
            time = itemView.findViewById(R.id.service_time);
            radio = itemView.findViewById(R.id.radio);
            // The radio only shows the state; the row takes the tap.
            radio.setClickable(false);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position indexes both workers and services.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
