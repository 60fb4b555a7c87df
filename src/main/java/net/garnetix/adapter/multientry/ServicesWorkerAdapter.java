/*
 * For each entry, shows the name of its first service and a RadioGroup of the workers who offer
 * it. Offers are found in servicesWorkers by service id, then worker id. Tapping a worker reports
 * the entry's position and the worker's id to the ServiceWorkerClick listener, then scrolls the
 * list to the next entry. On each bind, the entry's stored worker id is checked if it is not zero.
 * The adapter shows a changed choice only after setEntries or another notify.
 */
package net.garnetix.adapter.multientry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.garnetix.R;
import net.garnetix.fragment.multientry.MultipleWorkerFragment;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

/**
 * One row per source entry (its position is the entry index): the entry's service and a choice of
 * the workers who offer it, each with his price. A choice goes to the listener and the list moves
 * on to the next row.
 */
public class ServicesWorkerAdapter extends RecyclerView.Adapter<ServicesWorkerAdapter.EntryHolder> {

    /**
     * Fixed at construction. Its order sets the order of the radio buttons in every row.
     */
    private final ArrayList<Worker> workers;
    /**
     * Used only to scroll to the next entry after a choice.
     */
    private final RecyclerView list;
    private final MultipleWorkerFragment.ServiceWorkerClick listener;
    private final Currency currency;
    /**
     * Service id to (worker id to that worker's copy of the service).
     */
    private LinkedHashMap<Integer, HashMap<Integer, Service>> servicesWorkers = new LinkedHashMap<>();
    private ArrayList<Entry> entries = new ArrayList<>();

    public ServicesWorkerAdapter(ArrayList<Worker> workers, RecyclerView list,
                                 MultipleWorkerFragment.ServiceWorkerClick listener, Currency currency) {
        this.workers = workers;
        this.list = list;
        this.listener = listener;
        this.currency = currency;
    }

    public void setServicesWorkers(LinkedHashMap<Integer, HashMap<Integer, Service>> servicesWorkers) {
        this.servicesWorkers = servicesWorkers;
        notifyDataSetChanged();
    }

    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service_workers, parent, false);
        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        Entry entry = entries.get(position);
        // Only the entry's first service is shown and matched, so every entry needs at least one
        // service.
        Service service = entry.getServices().get(0);
        holder.name.setText(service.getName());
        // Recycled holders keep the previous row's buttons. The check is cleared before they are
        // removed, so no earlier selection carries over.
        holder.group.clearCheck();
        holder.group.removeAllViews();

        HashMap<Integer, Service> offers = servicesWorkers.get(service.getID());
        // A service with no offers shows only its name and an empty group.
        if (offers == null) return;

        // The company's order of workers (by category), limited to those offering the service.
        for (final Worker worker : workers) {
            Service offer = offers.get(worker.getID());
            if (offer == null) continue;

            RadioButton button = new RadioButton(holder.itemView.getContext());
            // The worker id is used as the button id so that check(entry.getWorkerID()) below can
            // find that button.
            button.setId(worker.getID());
            // The label is the username, an em dash, then the price label built from the offer's
            // floating flag, its price and the currency.
            button.setText(worker.getUsername() + " — " + GarnetixUtils.getPriceLabel(offer.isFloating(), offer.getPrice(), currency));
            // The position is read at tap time, not at bind time.
            button.setOnClickListener(v -> chooseWorker(holder.getAdapterPosition(), worker.getID()));
            holder.group.addView(button);
        }
        // 0 means no worker has been chosen for the entry yet.
        if (entry.getWorkerID() != 0) {
            holder.group.check(entry.getWorkerID());
        }
    }

    private void chooseWorker(int position, int workerID) {
        listener.onServiceWorkerClick(position, workerID);
        // Only scrolls when a next row exists. With three entries, a choice in row 1 scrolls to
        // row 2, and a choice in row 2 does not scroll.
        if (position + 1 < getItemCount()) {
            list.smoothScrollToPosition(position + 1);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final RadioGroup group;

        EntryHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.service_name);
            group = itemView.findViewById(R.id.workers_group);
        }
    }
}
