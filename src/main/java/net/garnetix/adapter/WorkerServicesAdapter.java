/*
 * Binds row i from workers.get(i) and services.get(i), showing the worker's username and round
 * photo with that service's price label and duration, and forwards a tap on the row to the
 * SimpleItemClickListener with its position. setData replaces both lists and the currency
 * together, keeping the caller's lists themselves, then redraws every row.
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
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

/**
 * The workers who offer one service, each with his own price and duration of it. The two lists are
 * parallel: services.get(i) is the service as workers.get(i) does it.
 */
public class WorkerServicesAdapter extends RecyclerView.Adapter<WorkerServicesAdapter.WorkerHolder> {

    private final SimpleItemClickListener listener;
    private ArrayList<CategoryService> services = new ArrayList<>();
    private ArrayList<Worker> workers = new ArrayList<>();
    private Currency currency;

    public WorkerServicesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * getItemCount counts workers, so services must have at least as many elements as workers, or
     * binding a row past the end of services throws IndexOutOfBoundsException.
     */
    public void setData(ArrayList<CategoryService> services, ArrayList<Worker> workers, Currency currency) {
        this.services = services;
        this.workers = workers;
        this.currency = currency;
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
        // Same index into the parallel list: the service at this position is the one this worker
        // does.
        CategoryService service = services.get(position);
        holder.name.setText(worker.getUsername());
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.photo, Garnetix.getRoundOptions());
        holder.cost.setText(GarnetixUtils.getPriceLabel(service.isFloating(), service.getPrice(), currency));
        // The duration comes from this worker's own copy of the service, so two workers of one
        // service can show different times.
        holder.time.setText(DateUtil.getUiTime(service.getTime(), true));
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

        WorkerHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.worker_photo);
            name = itemView.findViewById(R.id.worker_name);
            cost = itemView.findViewById(R.id.service_cost);
            time = itemView.findViewById(R.id.service_time);
            // Hidden once when the holder is made; binding never shows it, so no row of this list
            // has the radio.
            itemView.findViewById(R.id.radio).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's place is not
            // known; that value reaches the listener unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
