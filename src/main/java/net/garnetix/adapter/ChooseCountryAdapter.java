/*
 * Shows countries as rows, each with a name and an image loaded by URL through the shared
 * ImageLoader, and reports row taps to the given listener by position. Data arrives only through
 * setCountries. The listener gets adapter positions, so it must look the country up in the same
 * list it handed over.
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
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.model.MobileCode;
import net.garnetix.listener.SimpleItemClickListener;

public class ChooseCountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so the list shows zero rows until setCountries is called.
     */
    private List<MobileCode> countriesList = new ArrayList<>();
    private final SimpleItemClickListener listener;

    public ChooseCountryAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_choose_country, parent, false);
        return new ViewHolderCountry(itemView);
    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ViewHolderCountry.
        ViewHolderCountry viewHolder = (ViewHolderCountry) holder;
        MobileCode country = countriesList.get(position);
        viewHolder.countryName.setText(country.getName());
        // ImageLoader ties the request to this ImageView, so a recycled row ends up showing the
        // image for its new country.
        ImageLoader.getInstance().displayImage(country.getImage(), viewHolder.countryImage, Garnetix.getPhotoOptions());
    }

    @Override
    public int getItemCount() {
        return countriesList.size();
    }

    /**
     * Keeps the caller's list, not a copy, and sends no change notification, so the rows refresh
     * only when the caller notifies the adapter.
     */
    public void setCountries(List<MobileCode> countries) {
        this.countriesList = countries;
    }

    class ViewHolderCountry extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView countryName;
        private final ImageView countryImage;

        ViewHolderCountry(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.country_name);
            countryImage = itemView.findViewById(R.id.country_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, which follows inserts and removals made
            // since the row was bound.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
