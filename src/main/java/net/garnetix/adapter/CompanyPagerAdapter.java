/*
 * Fills the company cards under the map through RecyclerPagerAdapter, which creates and binds
 * holders the way a RecyclerView adapter does. Each bind records its position in the holder. One
 * onClick for the card, the menu button and the route button reports that stored position together
 * with the tapped view. setCompanies keeps the caller's list and refreshes every page.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;

/**
 * Company cards under the catalog map. The listener gets the tapped view: the menu button, the
 * route button or the card itself.
 */
public class CompanyPagerAdapter extends RecyclerPagerAdapter<CompanyPagerAdapter.CompanyHolder> {

    /**
     * The caller's list is kept as it is, not copied.
     */
    private ArrayList<Company> companies = new ArrayList<>();
    private final SimpleItemClickListener listener;

    public CompanyPagerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setCompanies(ArrayList<Company> companies) {
        this.companies = companies;
        notifyDataSetChanged();
    }

    @Override
    public CompanyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_company, parent, false);
        return new CompanyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CompanyHolder holder, int position) {
        Company company = companies.get(position);
        // Clicks read this field instead of asking the adapter, so it has to be refreshed on every
        // bind or a reused holder would report its old page.
        holder.position = position;
        ImageLoader.getInstance().displayImage(company.getThumb(), holder.logo, Garnetix.getLogoOptions());
        holder.name.setText(company.getName());
        holder.address.setText(company.getAddress());
        holder.range.setText(company.getRangeInMeters());
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    @Override
    public void onNotifyItemChanged(ViewHolder viewHolder) {
    }

    class CompanyHolder extends ViewHolder implements View.OnClickListener {

        private final ImageView logo;
        private final TextView name, address, range;
        private int position;

        CompanyHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(R.id.name);
            address = itemView.findViewById(R.id.address);
            range = itemView.findViewById(R.id.range);
            itemView.setOnClickListener(this);
            // The menu and route buttons share the card's handler, so the listener tells the three
            // apart by the view it receives.
            itemView.findViewById(R.id.popup).setOnClickListener(this);
            itemView.findViewById(R.id.route_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, position);
        }
    }
}
