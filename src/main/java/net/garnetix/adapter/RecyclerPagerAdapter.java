package net.garnetix.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter written like a RecyclerView.Adapter: pages are view holders made by
 * onCreateViewHolder and filled by onBindViewHolder. Holders of removed pages are reused.
 */
public abstract class RecyclerPagerAdapter<VH extends RecyclerPagerAdapter.ViewHolder> extends PagerAdapter {

    private final List<VH> recycled = new ArrayList<>();
    private final List<ViewHolder> attached = new ArrayList<>();

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(@NonNull VH holder, int position);

    public abstract int getItemCount();

    /**
     * Called for every page still shown when the data set changes.
     */
    public abstract void onNotifyItemChanged(ViewHolder viewHolder);

    @Override
    public int getCount() {
        return getItemCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        VH holder = recycled.isEmpty() ? onCreateViewHolder(container, 0) : recycled.remove(0);
        holder.adapterPosition = position;
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        attached.add(holder);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        holder.adapterPosition = -1;
        attached.remove(holder);
        recycled.add(holder);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    /**
     * Every page is recreated after a data change, so new items are shown.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        for (ViewHolder holder : attached) {
            onNotifyItemChanged(holder);
        }
        super.notifyDataSetChanged();
    }

    public static class ViewHolder {
        public final View itemView;
        /**
         * Page shown by this holder, -1 while it is not bound.
         */
        int adapterPosition = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getAdapterPosition() {
            return adapterPosition;
        }
    }
}
