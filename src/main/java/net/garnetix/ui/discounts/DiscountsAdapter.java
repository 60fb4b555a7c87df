/*
 * RecyclerView adapter listing discounts. setItems replaces the adapter's own copy of the list,
 * and onCreateViewHolder inflates item_discounts. Each ViewHolder binds the image, name and
 * percentage for its position. Taps go to the listener given at construction, with the holder's
 * current adapter position.
 */
package net.garnetix.ui.discounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Discount;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.ui.base.BaseViewHolder;

public class DiscountsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final SimpleItemClickListener mSimpleItemClickListener;
    /**
     * setItems copies the given elements in, so later changes to the caller's list reach the
     * adapter only through another setItems call.
     */
    private final List<Discount> mItems = new ArrayList<>();

    public DiscountsAdapter(SimpleItemClickListener listener) {
        mSimpleItemClickListener = listener;
    }

    public void setItems(List<Discount> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discounts, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The holder reads mItems itself for the given position.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends BaseViewHolder {

        TextView nameTextView, discountTextView;
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            nameTextView = itemView.findViewById(R.id.tv_name);
            discountTextView = itemView.findViewById(R.id.tv_discount);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            Discount item = mItems.get(position);
            // Glide loads the image asynchronously and crops it to a circle; a recycled holder's
            // new request on this ImageView replaces the earlier one.
            Glide.with(itemView.getContext()).load(item.getImage()).apply(RequestOptions.circleCropTransform()).into(imageView);
            nameTextView.setText(item.getName());
            // Appends a literal percent sign, so a discount of 15 shows as 15%.
            discountTextView.setText(String.format("%s%%", item.getDiscount()));
            // The position is read at click time, so it reflects moves since binding and can be
            // NO_POSITION (-1), which the presenter ignores.
            this.itemView.setOnClickListener(v -> mSimpleItemClickListener.onItemClick(itemView, getAdapterPosition()));
        }
    }

}
