/*
 * Shows a list of operations in a RecyclerView, with one row layout for bonus operations and
 * another for every other type. The type and currency code are fixed when the adapter is built, so
 * all rows use the same holder class. setItems replaces the adapter's own list with a copy of the
 * caller's entries and redraws everything. Each holder is an inner class that reads mItems by
 * adapter position while binding.
 */
package net.garnetix.ui.operations;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Operation;
import net.garnetix.ui.base.BaseViewHolder;
import net.garnetix.util.DateUtil;
import net.garnetix.util.StringUtils;

public class OperationsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final String operationType;
    private final String currencyIso;
    /**
     * Owned by the adapter and filled only through setItems, so later changes to the caller's list
     * do not reach the rows until setItems is called again.
     */
    private final List<Operation> mItems = new ArrayList<>();

    public OperationsAdapter(final String type, final String iso) {
        operationType = type;
        currencyIso = iso;
    }

    public void setItems(final List<Operation> items) {
        // Clearing before adding makes each call a full replacement rather than an append, so
        // callers must pass the complete list they want shown.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, and only the exact string "bonus" picks the bonus layout; any other
        // value, including a different case, falls through to the balance layout.
        if (operationType.equals("bonus")) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bonus_operations, parent, false);
            return new BonusViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_balance_operations, parent, false);
            return new BalanceViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Binding is delegated to the holder, which looks up its own Operation in mItems by
        // position.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class BalanceViewHolder extends BaseViewHolder {

        TextView date;
        TextView sum;
        TextView description;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_date);
            sum = itemView.findViewById(R.id.tv_sum);
            description = itemView.findViewById(R.id.tv_description);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // The base class handles the position first, and then the holder pulls the entry
            // directly from the outer adapter's list.
            final Operation operation = mItems.get(position);

            // Turns the stored timestamp into a day, short month and year form, so a value shaped
            // "yyyy-MM-dd HH:mm:ss" loses its time of day on screen.
            date.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", operation.getInsert()));
            description.setText(operation.getOperationName());

            // Only type "debt" is shown as an incoming amount, with a plus sign and marker_0
            // colour. Every other type gets a minus sign and marker_4. For example, a debt of 250
            // is shown as "+" followed by 250 as formatted by StringUtils.
            if (operation.getType().equals("debt")) {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_0));
                sum.setText(String.format("+%s", StringUtils.getDecimalFormat(operation.getSum())));
            } else {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_4));
                sum.setText(String.format("-%s", StringUtils.getDecimalFormat(operation.getSum())));
            }
        }
    }

    public class BonusViewHolder extends BaseViewHolder {

        TextView date;
        TextView sum;
        TextView description;
        /**
         * Exists only in the bonus layout and shows the operation amount next to its cashback
         * percentage.
         */
        TextView cashback;

        public BonusViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_date);
            sum = itemView.findViewById(R.id.tv_sum);
            description = itemView.findViewById(R.id.tv_description);
            cashback = itemView.findViewById(R.id.tv_cashback);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            final Operation operation = mItems.get(position);

            date.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", operation.getInsert()));

            if (operation.getType().equals("debt")) {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_0));
                sum.setText(String.format("+%s", StringUtils.getDecimalFormat(operation.getSum())));
            } else {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_4));
                sum.setText(String.format("-%s", StringUtils.getDecimalFormat(operation.getSum())));
            }

            description.setText(operation.getOperationName());

            // Without a currency code the cashback line reads, for example, "150 / 5%". With one,
            // the currency symbol for the device locale is placed after the amount. A non-empty
            // code must be a valid ISO 4217 code, because Currency.getInstance throws
            // IllegalArgumentException for unknown codes.
            if (TextUtils.isEmpty(currencyIso)) {
                cashback.setText(String.format("%s / %s%%",
                        operation.getOperationSum(), operation.getCashback()));
            } else {
                Currency currency = Currency.getInstance(currencyIso);
                cashback.setText(String.format("%s %s / %s%%",
                        operation.getOperationSum(), currency.getSymbol(), operation.getCashback()));
            }
        }
    }
}
