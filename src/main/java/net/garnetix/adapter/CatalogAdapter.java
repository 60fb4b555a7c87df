/*
 * Keeps its own list of Company objects, filtered out of mixed Parcelable lists, so the catalog
 * can pass in pages that hold other entries too. setItems starts over and addItems appends the
 * next batch. Each bind fills the logo, name, categories, address, rating with review count and
 * distance, and tints VIP rows. A tap looks up the company at the current position and passes its
 * id and name to the CompanyClickListener, which has to be set before the first tap.
 */
package net.garnetix.adapter;

import android.os.Parcelable;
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
import net.garnetix.listener.dashboard.CompanyClickListener;
import net.garnetix.model.Company;

/**
 * Company cards of the catalog, VIP companies highlighted. Entries other than Company are not
 * shown.
 */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.CompanyHolder> {

    /**
     * Owned by the adapter and final, so it is only cleared and refilled; the caller's lists are
     * read once and never kept.
     */
    private final ArrayList<Company> companies = new ArrayList<>();
    private CompanyClickListener companyClick;

    public void setCompanyClick(CompanyClickListener companyClick) {
        this.companyClick = companyClick;
    }

    /**
     * Copies the entries, so the caller's list may change afterwards.
     */
    public void setItems(ArrayList<Parcelable> items) {
        companies.clear();
        // addItems does the filtering and the notify, so setItems needs no notify of its own.
        addItems(items);
    }

    public void addItems(ArrayList<Parcelable> items) {
        for (Parcelable item : items) {
            // Other entries are skipped, so positions here can differ from the caller's: for
            // [Company A, other, Company B], A is at 0 and B at 1.
            if (item instanceof Company) companies.add((Company) item);
        }
        // Redraws the whole list even when only a batch was appended.
        notifyDataSetChanged();
    }

    public void clear() {
        companies.clear();
        notifyDataSetChanged();
    }

    @Override
    public CompanyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_catalog, parent, false);
        return new CompanyHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CompanyHolder holder, int position) {
        Company company = companies.get(position);
        ImageLoader.getInstance().displayImage(company.getThumb(), holder.logo, Garnetix.getLogoOptions());
        holder.name.setText(company.getName());
        holder.categories.setText(company.getCategories());
        holder.address.setText(company.getAddress());
        // For example, a formatted rating of "4.5" with 12 reviews shows as "4.5 (12)".
        holder.rating.setText(company.getFormatRating() + " (" + company.getReviewsCount() + ")");
        holder.range.setText(company.getRangeInMeters());
        // Set for both cases, so a recycled row does not keep the VIP tint.
        holder.itemView.setBackgroundColor(Garnetix.getClr(company.isVip() ? R.color.vip_background : R.color.white));
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    class CompanyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView logo;
        private final TextView name, categories, address, rating, range;

        CompanyHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(R.id.name);
            categories = itemView.findViewById(R.id.categories);
            address = itemView.findViewById(R.id.address);
            rating = itemView.findViewById(R.id.rating);
            range = itemView.findViewById(R.id.range);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Looked up in the adapter's own filtered list, so the position matches the rows shown
            // rather than the caller's list.
            Company company = companies.get(getAdapterPosition());
            companyClick.onCompanyClicked(company.getId(), company.getName());
        }
    }
}
