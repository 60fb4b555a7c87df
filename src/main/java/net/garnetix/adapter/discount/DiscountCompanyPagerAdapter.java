/*
 * Page form of the promotion list, built on the project's RecyclerPagerAdapter and the same setter
 * interface. Unlike the list adapter, its public constructor sets showCompany to false and a
 * subclass turns it on. The company is shown only as a name. Both setters end with a full redraw.
 * Each holder remembers the position it was last bound to and reports that on a tap, rather than
 * asking the pager.
 */
package net.garnetix.adapter.discount;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerPagerAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Discount;

/**
 * Promotion pages of one company. A tap on a page reports its position.
 */
public class DiscountCompanyPagerAdapter extends RecyclerPagerAdapter<DiscountCompanyPagerAdapter.DiscountHolder>
        implements DiscountsAdapter {

    private final ArrayList<Discount> discounts = new ArrayList<>();
    private final SimpleItemClickListener listener;
    private final boolean showCompany;

    public DiscountCompanyPagerAdapter(SimpleItemClickListener listener) {
        this(listener, false);
    }

    protected DiscountCompanyPagerAdapter(SimpleItemClickListener listener, boolean showCompany) {
        this.listener = listener;
        this.showCompany = showCompany;
    }

    /**
     * Copies the list, so the caller's later changes do not reach the adapter.
     */
    @Override
    public void setDiscounts(ArrayList<Discount> discounts) {
        this.discounts.clear();
        // Goes through addDiscounts so the clear and the refill end in a single redraw.
        addDiscounts(discounts);
    }

    @Override
    public void addDiscounts(ArrayList<Discount> discounts) {
        this.discounts.addAll(discounts);
        notifyDataSetChanged();
    }

    @Override
    public DiscountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_discount, parent, false);
        return new DiscountHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DiscountHolder holder, int position) {
        Discount discount = discounts.get(position);
        // Stored for onClick, which reports this value instead of querying the pager.
        holder.position = position;
        ImageLoader.getInstance().displayImage(discount.getIcon(), holder.image, Garnetix.getPhotoOptions());
        holder.name.setText(discount.getName());
        holder.value.setText(discount.getDiscountValue());
        holder.value.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        holder.endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));
        holder.companyName.setVisibility(showCompany ? View.VISIBLE : View.GONE);
        // The name is set only when shown; when hidden, the view keeps old text inside the GONE
        // area.
        if (showCompany) holder.companyName.setText(discount.getCompanyName());
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    @Override
    public void onNotifyItemChanged(ViewHolder viewHolder) {
    }

    class DiscountHolder extends ViewHolder implements View.OnClickListener {

        private final ImageView image;
        private final TextView name, value, endDate, companyName;
        /**
         * The position from the latest bind, reported on tap.
         */
        private int position;

        DiscountHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.discount_image);
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.discount_value);
            endDate = itemView.findViewById(R.id.end_date);
            companyName = itemView.findViewById(R.id.company_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, position);
        }
    }
}
