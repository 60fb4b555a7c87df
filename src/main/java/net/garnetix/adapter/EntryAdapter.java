package net.garnetix.adapter;

import android.text.TextUtils;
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
import net.garnetix.model.Entry;
import net.garnetix.util.DateUtil;

/**
 * Rows of the entry tabs. A tap on the row passes the row itself to the listener, a tap on its
 * menu icon passes that ImageView, which the tabs answer with a popup.
 */
public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolderEntry> {

    private ArrayList<Entry> entries = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * The past tab shows whether each entry was cancelled or visited.
     */
    private boolean showStatus;

    public EntryAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolderEntry onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_entry, parent, false);
        return new ViewHolderEntry(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderEntry holder, int position) {
        Entry entry = entries.get(position);
        ImageLoader.getInstance().displayImage(entry.getCompany().getOrigin(), holder.logo, Garnetix.getLogoOptions());
        holder.name.setText(entry.getCompany().getName());
        holder.date.setText(DateUtil.createUiDate(entry.getTimeBegin()));

        ArrayList<String> names = new ArrayList<>();
        for (CategoryService service : entry.getServices()) {
            names.add(service.getName());
        }
        holder.services.setText(TextUtils.join(", ", names));
        holder.worker.setText(entry.getMasterName());

        holder.status.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        holder.status.setText(entry.isDeleted() ? R.string.entry_canceled : R.string.entry_visited);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Keeps the caller's list itself, so removals the caller makes show after a notify.
     */
    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    public void addEntries(ArrayList<Entry> entries) {
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    /**
     * Lets go of the list rather than emptying it, because it may be the caller's own.
     */
    public void clear() {
        entries = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    class ViewHolderEntry extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView logo;
        private final TextView name, date, services, worker, status;

        ViewHolderEntry(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(R.id.beauty_shop_name);
            date = itemView.findViewById(R.id.entry_date);
            services = itemView.findViewById(R.id.services_text);
            worker = itemView.findViewById(R.id.worker_name);
            status = itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.menu).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
