package net.garnetix.fragment.multientry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.util.GarnetixUtils;

/**
 * The selected services in the action mode's drop-down, in selection order, with their prices. A
 * tap on a row removes that service from the selection (through the listener).
 */
public class DropDownServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SimpleItemClickListener listener;
    private ArrayList<CategoryService> services = new ArrayList<>();
    private Currency currency;

    public DropDownServicesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * May be null before the services have loaded; prices are then shown without a currency.
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * The list may hold null for a service that is not found; its row stays empty.
     */
    public void setServiceList(ArrayList<CategoryService> services) {
        this.services = services;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        services.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drop_down, parent, false);
        return new DropDownHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryService service = services.get(position);
        DropDownHolder dropDownHolder = (DropDownHolder) holder;
        if (service == null) {
            dropDownHolder.name.setText("");
            dropDownHolder.cost.setText("");
            return;
        }
        dropDownHolder.name.setText(service.getName());
        dropDownHolder.cost.setText(GarnetixUtils.getPriceLabel(service.isFloating(), service.getPrice(), currency));
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    class DropDownHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView name;
        private final TextView cost;

        DropDownHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            cost = itemView.findViewById(R.id.cost);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
