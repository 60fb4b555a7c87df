/*
 * Shows balances in a RecyclerView, one row per Balance with a round image, the name, and the
 * amount coloured by its sign and followed by a currency symbol when Java knows the currency.
 * setItems replaces the adapter's own list and redraws every row. Each ViewHolder reads its row
 * from that list in onBind. Row clicks go to the listener given to the constructor, with the
 * holder's current adapter position.
 */
package net.garnetix.ui.balance;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Balance;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.ui.base.BaseViewHolder;
import net.garnetix.util.StringUtils;

public class BalanceAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * The adapter's own list: setItems copies the items it is given rather than keeping the
     * caller's list.
     */
    private final List<Balance> mItems = new ArrayList<>();
    private final SimpleItemClickListener mSimpleItemClickListener;

    public BalanceAdapter(SimpleItemClickListener simpleItemClickListener) {
        mSimpleItemClickListener = simpleItemClickListener;
    }

    /**
     * Replaces all rows and refreshes the whole list; dataItems must not be null.
     */
    public void setItems(List<Balance> dataItems) {
        mItems.clear();
        mItems.addAll(dataItems);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_balance, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Binding is left to the holder, which reads mItems itself.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends BaseViewHolder {
        ImageView imageView;
        TextView nameTextView;
        AppCompatTextView priceTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_name);
            priceTextView = (AppCompatTextView) itemView.findViewById(R.id.tv_price);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            Balance data = mItems.get(position);

            Glide.with(itemView.getContext())
                    .load(data.getImage())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView);

            nameTextView.setText(data.getName());

            // Positive balances get one colour; zero and negative balances get the other.
            if (data.getBalance() > 0) {
                priceTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_0));
            } else {
                priceTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.process_disabled_color));
            }

            Currency currency = null;

            // Currency.getInstance throws IllegalArgumentException for a code it does not know. In
            // that case currency stays null and no symbol is shown.
            try {
                currency = Currency.getInstance(data.getCurrency().getIso());
            } catch (IllegalArgumentException e) {

            }

            // For example, 150 in a known currency gives the formatted number, a space and the
            // symbol for the default locale. Without a symbol, the trailing space remains.
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.getDecimalFormat(data.getBalance()));
            sb.append(" ");
            if (currency != null && !TextUtils.isEmpty(currency.getSymbol())) {
                sb.append(currency.getSymbol());
            }

            priceTextView.setText(sb.toString());
            // getAdapterPosition is read at click time, so it follows moved rows and can be -1
            // (NO_POSITION), which BalancePresenter.onBalanceClicked ignores.
            itemView.setOnClickListener(view -> {
                mSimpleItemClickListener.onItemClick(itemView, getAdapterPosition());
            });
        }
    }
}
