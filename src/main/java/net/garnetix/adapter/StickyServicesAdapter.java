/*
 * Binds CategoryService items, held in the RecyclerArrayAdapter base, to rows, and gives each row
 * its group id as header id, so the sticky headers library draws one header above each run of
 * adjacent rows that share a group; the header text is the group name of the row it is drawn for.
 * Prices go through GarnetixUtils.getPriceLabel with the currency from setCurrency. The check mark
 * follows the base class's id-based selection, so toggleSelection has to be given service ids, not
 * positions. The row and its info icon send taps to the same listener with the row position.
 */
package net.garnetix.adapter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

/**
 * Services under sticky group headers. A row shows name, duration, price (a discounted price with
 * the old one struck through; "from" for a floating price) and a check mark while selected. A tap
 * on the info icon reaches the listener with that icon as the view.
 */
public class StickyServicesAdapter extends RecyclerArrayAdapter<CategoryService, StickyServicesAdapter.ServiceHolder>
        implements StickyRecyclerHeadersAdapter<StickyServicesAdapter.HeaderHolder> {

    private final SimpleItemClickListener listener;
    private boolean infoVisible = true;
    private boolean separator = true;
    /**
     * Null until setCurrency is called; passed as it is to getPriceLabel for every price shown.
     */
    private Currency currency;

    public StickyServicesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike setCurrency this does not notify, so rows already bound keep their icon state until
     * they are bound again; call it before items are set for it to reach every row.
     */
    public void setInfoVisible(boolean infoVisible) {
        this.infoVisible = infoVisible;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
        notifyDataSetChanged();
    }

    /**
     * Hides the line under each row.
     */
    public void disableSeparator() {
        // Also read only at bind time with no notify, so it takes full effect only for rows bound
        // afterwards.
        separator = false;
    }

    @Override
    public ServiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service, parent, false);
        return new ServiceHolder(view);
    }

    @Override
    public void onBindViewHolder(ServiceHolder holder, int position) {
        CategoryService service = getItem(position);
        holder.name.setText(service.getName());
        holder.time.setText(DateUtil.getUiTime(service.getTime(), true));

        // With a discount, the main label shows the discount price and the small one the full
        // price, struck through; for example a price of 1000 and a discount price of 800 show 800
        // beside a struck-out 1000.
        if (service.hasDiscount()) {
            holder.cost.setText(createPrice(service, service.getDiscountPrice()));
            holder.oldCost.setText(createPrice(service, service.getPrice()));
            // OR-ing keeps the view's other paint flags; the no-discount branch hides this view
            // instead of clearing the flag.
            holder.oldCost.setPaintFlags(holder.oldCost.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.oldCost.setVisibility(View.VISIBLE);
        } else {
            holder.cost.setText(createPrice(service, service.getPrice()));
            holder.oldCost.setVisibility(View.GONE);
        }

        // Selection is looked up by service id, not position, so the mark stays with the service
        // when rows move; it is set in both cases because holders are reused.
        holder.check.setVisibility(isSelected(service.getID()) ? View.VISIBLE : View.GONE);
        holder.info.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
        holder.separator.setVisibility(separator ? View.VISIBLE : View.GONE);
    }

    private String createPrice(CategoryService service, int price) {
        return GarnetixUtils.getPriceLabel(service.isFloating(), price, currency);
    }

    @Override
    public long getHeaderId(int position) {
        return getItem(position).getGroupId();
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_group, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        holder.header.setText(getItem(position).getGroupName());
    }

    class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView name;
        private final TextView time;
        private final TextView cost;
        private final TextView oldCost;
        private final View check;
        private final View info;
        private final View separator;

        ServiceHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.service_name);
            time = itemView.findViewById(R.id.service_time);
            cost = itemView.findViewById(R.id.service_cost);
            oldCost = itemView.findViewById(R.id.old_cost);
            check = itemView.findViewById(R.id.check_mark);
            info = itemView.findViewById(R.id.info_icon);
            separator = itemView.findViewById(R.id.separator);
            itemView.setOnClickListener(this);
            // Row and icon share one onClick, so the listener gets the same position for both and
            // can tell them apart only by the view it receives.
            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
        }
    }
}
