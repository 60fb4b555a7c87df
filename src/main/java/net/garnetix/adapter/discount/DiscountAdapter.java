/*
 * Binds promotions to list rows and implements the setter interface that the pager adapters share.
 * The showCompany flag is fixed at construction and decides whether the company block is shown and
 * filled. The public constructor turns it on, and subclasses pass false through the protected one.
 * setDiscounts copies the list in and redraws everything, while addDiscounts appends and reports
 * only the inserted range. Row taps reach the listener with the adapter position.
 */
package net.garnetix.adapter.discount;

import android.text.Html;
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
import net.garnetix.model.Discount;

/**
 * Promotions of all companies: each row shows the promotion and its company.
 */
public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.ViewHolderDiscount> implements DiscountsAdapter {

    private final SimpleItemClickListener listener;
    /**
     * Fixed for the adapter's lifetime, so every row of one adapter looks the same.
     */
    private final boolean showCompany;
    private final ArrayList<Discount> discounts = new ArrayList<>();

    public DiscountAdapter(SimpleItemClickListener listener) {
        this(listener, true);
    }

    /**
     * Lets a subclass choose whether rows show the company.
     */
    protected DiscountAdapter(SimpleItemClickListener listener, boolean showCompany) {
        this.listener = listener;
        this.showCompany = showCompany;
    }

    /**
     * Copies the list, so the caller's later changes do not reach the adapter.
     */
    @Override
    public void setDiscounts(ArrayList<Discount> discounts) {
        this.discounts.clear();
        this.discounts.addAll(discounts);
        notifyDataSetChanged();
    }

    @Override
    public void addDiscounts(ArrayList<Discount> discounts) {
        // The size is read before addAll, because it is the first inserted position. With 10 rows
        // and 5 new ones, the notified range starts at 10 and counts 5.
        int start = this.discounts.size();
        this.discounts.addAll(discounts);
        notifyItemRangeInserted(start, discounts.size());
    }

    @Override
    public ViewHolderDiscount onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_discount, parent, false);
        return new ViewHolderDiscount(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderDiscount holder, int position) {
        Discount discount = discounts.get(position);

        ImageLoader.getInstance().displayImage(discount.getIcon(), holder.image);
        holder.name.setText(discount.getName());
        holder.value.setText(discount.getDiscountValue());
        // The discount supplies a drawable resource id, which is resolved and used as the value's
        // background.
        holder.value.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        // The end date is inserted into a format resource and the result is parsed as HTML, so
        // markup in the resource is rendered.
        holder.endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));

        holder.companyArea.setVisibility(showCompany ? View.VISIBLE : View.GONE);
        // When the block is hidden, its views are not bound and keep whatever they held, unseen
        // inside the GONE area.
        if (showCompany) {
            ImageLoader.getInstance().displayImage(discount.getCompanyIcon(), holder.companyIcon, Garnetix.getRoundOptions());
            holder.companyName.setText(discount.getCompanyName());
            holder.companyAddress.setText(discount.getAddress());
        }
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    class ViewHolderDiscount extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView image;
        private final TextView name;
        private final TextView value;
        private final TextView endDate;
        private final View companyArea;
        private final ImageView companyIcon;
        private final TextView companyName;
        private final TextView companyAddress;

        ViewHolderDiscount(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.discount_image);
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.discount_value);
            endDate = itemView.findViewById(R.id.end_date);
            companyArea = itemView.findViewById(R.id.company_area);
            companyIcon = itemView.findViewById(R.id.company_icon);
            companyName = itemView.findViewById(R.id.company_name);
            companyAddress = itemView.findViewById(R.id.company_address);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
