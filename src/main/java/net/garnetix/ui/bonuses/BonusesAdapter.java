/*
 * RecyclerView adapter that lists bonus entries as cards. setItems replaces the adapter's own list
 * and refreshes everything, and each ViewHolder binds one entry by its position in that list. A
 * card shows a circle-cropped image, the name, the formatted balance with a currency symbol when
 * one is known, the cashback text and an optional background color. Taps on the card and on its
 * entry view go to the BonusesClickListener given at construction, which the fragment forwards to
 * its presenter.
 */
package net.garnetix.ui.bonuses;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.UserBonusesResponse.Bonuses;
import net.garnetix.ui.base.BaseViewHolder;
import net.garnetix.util.StringUtils;

public class BonusesAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final List<Bonuses> mItems;
    private final BonusesFragment.BonusesClickListener bonusesClickListener;

    public BonusesAdapter(BonusesFragment.BonusesClickListener bonusesClickListener) {
        this.bonusesClickListener = bonusesClickListener;
        mItems = new ArrayList<>();
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not reach the adapter until setItems is called again.
     */
    public void setItems(List<Bonuses> companies) {
        mItems.clear();
        mItems.addAll(companies);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bonuses, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Binding is delegated to the holder, which reads its item from mItems by position.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends BaseViewHolder {

        ImageView imageView;
        TextView name;
        TextView price;
        TextView cashback;
        TextView entry;
        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            name = itemView.findViewById(R.id.tv_name);
            cashback = itemView.findViewById(R.id.tv_cashback);
            price = itemView.findViewById(R.id.tv_price);
            entry = itemView.findViewById(R.id.tv_entry);
            cardView = itemView.findViewById(R.id.cv_root);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            final Bonuses bonuses = mItems.get(position);

            Glide.with(itemView.getContext()).load(bonuses.getImage()).apply(RequestOptions.circleCropTransform()).into(imageView);
            name.setText(bonuses.getName());

            // Currency.getInstance throws IllegalArgumentException for an ISO code it does not
            // recognise. That exception is ignored, and the price is then shown without a symbol.
            Currency currency = null;
            try {
                currency = Currency.getInstance(bonuses.getCurrency().getIso());
            }catch (IllegalArgumentException ignore){}

            StringBuilder s = new StringBuilder();
            // Example: a balance formatted as "150" with the symbol "€" gives "150 €". Without a
            // usable symbol the text keeps its trailing space, as "150 ".
            s.append(StringUtils.getDecimalFormat(bonuses.getBonus().getBalance()));
            s.append(" ");

            if (currency!=null && !TextUtils.isEmpty(currency.getSymbol()))
                s.append(currency.getSymbol());

            price.setText(s.toString());
            cashback.setText(itemView.getContext().getString(R.string.bonuses_cashback, bonuses.getBonus().getCashback()));
            // The color value is expected without '#', which is prepended for Color.parseColor, so
            // "FF8800" becomes "#FF8800". When the value is empty the card keeps whatever color it
            // already had.
            if (!TextUtils.isEmpty(bonuses.getBackground().getColor())) {
                String color = "#" + bonuses.getBackground().getColor();
                cardView.setCardBackgroundColor(Color.parseColor(color));
            }

            // Listeners are set again on every bind, so they capture the item this recycled holder
            // currently shows.
            itemView.setOnClickListener(l -> {
                bonusesClickListener.onBonusesClick(bonuses);
            });

            entry.setOnClickListener(l -> {
                bonusesClickListener.onEntryClick(bonuses);
            });

        }
    }
}
