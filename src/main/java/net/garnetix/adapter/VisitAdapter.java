/*
 * Binds each Visit to a row showing the shop logo loaded by ImageLoader, its name and the visit
 * date, and hides the add-review button once the visit has a review. The three buttons of a row
 * share one click handler that picks the VisitFragment.OnItemClickListener callback by view id and
 * passes the row's position in the list last given to setVisits.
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

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.VisitFragment;
import net.garnetix.model.Visit;
import net.garnetix.util.DateUtil;

/**
 * Rows of the recent visits. A visit not reviewed yet offers a review; every row can be closed or
 * confirmed as fine.
 */
public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.ViewHolderVisit> {

    private ArrayList<Visit> visits = new ArrayList<>();
    private final VisitFragment.OnItemClickListener listener;

    public VisitAdapter(VisitFragment.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolderVisit onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visit, parent, false);
        return new ViewHolderVisit(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderVisit holder, int position) {
        Visit visit = visits.get(position);
        ImageLoader.getInstance().displayImage(visit.getLogo(), holder.logo, Garnetix.getLogoOptions());
        holder.name.setText(visit.getName());
        // The visit's date value is first turned into milliseconds by DateUtil.getMillisWithTime,
        // then formatted by createUiDate for display.
        holder.date.setText(DateUtil.createUiDate(DateUtil.getMillisWithTime(visit.getDate())));
        // Set in both cases because holders are reused: a reviewed visit hides the button, and a
        // later unreviewed visit bound to the same holder shows it again.
        holder.addReview.setVisibility(visit.isWithReview() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    /**
     * Keeps the caller's list itself, so removals the caller makes show after a notify.
     */
    public void setVisits(ArrayList<Visit> visits) {
        this.visits = visits;
        notifyDataSetChanged();
    }

    class ViewHolderVisit extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView logo;
        private final TextView name, date;
        private final View addReview;

        ViewHolderVisit(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(R.id.beauty_shop_name);
            date = itemView.findViewById(R.id.visit_date);
            addReview = itemView.findViewById(R.id.add_review_button);
            addReview.setOnClickListener(this);
            itemView.findViewById(R.id.close_button).setOnClickListener(this);
            itemView.findViewById(R.id.all_ok_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read once when the click happens; it can be RecyclerView.NO_POSITION (-1) while the
            // row's place is not known, and is passed on unchanged.
            int position = getAdapterPosition();
            // Each button id matches at most one of these checks, so exactly one callback runs per
            // tap on the three wired buttons.
            if (v.getId() == R.id.close_button) listener.onCloseListener(v, position);
            if (v.getId() == R.id.add_review_button) listener.addReview(v, position);
            if (v.getId() == R.id.all_ok_button) listener.allOk(v, position);
        }
    }
}
