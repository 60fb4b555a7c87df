/*
 * Binds workers from the project's array adapter to rows showing a photo, a name and a post, plus
 * a check mark when the base adapter reports the worker's id as selected. Sticky headers are keyed
 * by the worker's category: consecutive rows with equal header ids share one header, and its text
 * is the category of the row at that position. The row and its info icon both send clicks to the
 * same listener with the adapter position. The listener tells the two apart by the view it
 * receives.
 */
package net.garnetix.adapter.multientry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Worker;

/**
 * Workers under sticky category headers; the list must be sorted by category. Selection is by
 * worker id. A tap on the info icon reaches the listener with that icon as the view.
 */
public class CategoryWorkerAdapter extends RecyclerArrayAdapter<Worker, CategoryWorkerAdapter.WorkerHolder>
        implements StickyRecyclerHeadersAdapter<CategoryWorkerAdapter.HeaderHolder> {

    private final SimpleItemClickListener listener;

    public CategoryWorkerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public WorkerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_category_worker, parent, false);
        return new WorkerHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkerHolder holder, int position) {
        Worker worker = getItem(position);
        holder.name.setText(worker.getUsername());
        holder.post.setText(worker.getPost());
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.photo, Garnetix.getRoundOptions());
        // Set to GONE when the worker is not selected, so that a recycled row loses an earlier
        // check mark.
        holder.check.setVisibility(isSelected(worker.getID()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Workers of one category share a header; the id only has to be equal within a category.
     */
    @Override
    public long getHeaderId(int position) {
        // getCategory must not be null here. The int hash is masked into a non-negative long in
        // 0..4294967295, so a hash of -1 becomes 4294967295 rather than a negative id.
        return getItem(position).getCategory().hashCode() & 0xffffffffL;
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_group, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        // Takes the category of the row the header sits above, the same value its header id was
        // derived from.
        holder.header.setText(getItem(position).getCategory());
    }

    class WorkerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView photo;
        private final TextView name;
        private final TextView post;
        private final View check;

        WorkerHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.worker_photo);
            name = itemView.findViewById(R.id.worker_name);
            post = itemView.findViewById(R.id.worker_post);
            check = itemView.findViewById(R.id.check_mark);
            itemView.setOnClickListener(this);
            // Shares the row's handler, so the listener gets the info icon itself as v and can
            // tell the tap apart from a tap on the row.
            itemView.findViewById(R.id.info_icon).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
        }
    }
}
