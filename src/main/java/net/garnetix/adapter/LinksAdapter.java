/*
 * Shows each Link of a list as one row inflated from list_item_link with its title, and forwards
 * taps to the SimpleItemClickListener given at construction. setLinks swaps in the caller's list
 * itself and redraws every row, so the position a tap reports indexes that same list.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Link;

/**
 * Company links as labelled chips. A tap reports the link's position.
 */
public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkHolder> {

    /**
     * Starts empty, so getItemCount is 0 before setLinks; setLinks replaces the reference rather
     * than copying the elements.
     */
    private ArrayList<Link> links = new ArrayList<>();
    private final SimpleItemClickListener listener;

    public LinksAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
        notifyDataSetChanged();
    }

    @Override
    public LinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_link, parent, false);
        return new LinkHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LinkHolder holder, int position) {
        holder.title.setText(links.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    class LinkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title;

        LinkHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.link_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's place in the
            // adapter is not known, and that value reaches the listener unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
