/*
 * Lists reviews with sticky section headers. Row 0 is built from myReview and the later rows from
 * the reviews list, so every index in reviews is one less than its row position. getItemViewType
 * picks the invite layout when a row's review is null, and the review layout otherwise. Review
 * rows show the author, date, rating, text, round icon and a strip of photo thumbnails. A tap on a
 * photo goes to the CollectionClickListener with its index and the whole photo list. Invite and
 * delete taps go to the SimpleItemClickListener with the row's adapter position. Headers put row 0
 * in its own section.
 */
package net.garnetix.adapter.review;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.Review;
import net.garnetix.util.DateUtil;

/**
 * Position 0 is the user's own review with a delete button, or an invitation to write one;
 * positions 1..n are the company's reviews[n - 1]. Only the invite and delete buttons report
 * clicks.
 */
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<ReviewAdapter.ViewHolderHeader> {

    /**
     * View type for a row that has no review to show.
     */
    private static final int INVITE = 0;
    /**
     * View type for a row that shows a review.
     */
    private static final int REVIEW = 1;

    private final SimpleItemClickListener listener;
    private final CollectionClickListener albumClick;
    /**
     * Owned by the adapter. setItems and addItems copy elements into it.
     */
    private final ArrayList<Review> reviews = new ArrayList<>();
    /**
     * null makes row 0 an invitation instead of a review.
     */
    private Review myReview;

    public ReviewAdapter(SimpleItemClickListener listener, CollectionClickListener albumClick) {
        this.listener = listener;
        this.albumClick = albumClick;
    }

    /**
     * Copies the list, so the caller's later changes do not reach the adapter.
     */
    public void setItems(ArrayList<Review> reviews) {
        this.reviews.clear();
        this.reviews.addAll(reviews);
        notifyDataSetChanged();
    }

    /**
     * Appends after the current reviews, so existing rows keep their positions.
     */
    public void addItems(ArrayList<Review> reviews) {
        this.reviews.addAll(reviews);
        notifyDataSetChanged();
    }

    public void setMyReview(Review myReview) {
        this.myReview = myReview;
        notifyDataSetChanged();
    }

    /**
     * Removes reviews[index], which is shown at position index + 1.
     */
    public void remove(int index) {
        reviews.remove(index);
        notifyItemRemoved(index + 1);
    }

    private Review getReview(int position) {
        // Position 0 maps to myReview and position p to reviews[p - 1]; for example, position 3
        // shows reviews[2].
        return position == 0 ? myReview : reviews.get(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // A null element inside reviews would also get the invite layout.
        return getReview(position) == null ? INVITE : REVIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == INVITE)
            return new ViewHolderInvite(inflater.inflate(R.layout.list_item_review_invite, parent, false));
        return new ViewHolderReview(inflater.inflate(R.layout.list_item_review, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Invite rows have nothing to fill in.
        if (!(holder instanceof ViewHolderReview)) return;

        ViewHolderReview viewHolder = (ViewHolderReview) holder;
        Review review = getReview(position);

        viewHolder.author.setText(review.getAuthorName());
        viewHolder.date.setText(DateUtil.createUIDate(review.getDate()));
        viewHolder.rating.setRating(review.getRating());
        viewHolder.text.setText(review.getText());
        // Only row 0, the user's own review, can be deleted.
        viewHolder.delete.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        ImageLoader.getInstance().displayImage(review.getAuthorIcon(), viewHolder.icon, Garnetix.getRoundOptions());
        bindImages(viewHolder.images, review.getImages());
    }

    /**
     * One thumbnail per photo; a tap opens the album at that photo.
     */
    private void bindImages(LinearLayout container, ArrayList<ImagesURL> images) {
        // Holders are recycled, so the previous review's thumbnails are removed first. A review
        // without photos hides the strip.
        container.removeAllViews();
        container.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < images.size(); i++) {
            ImageView image = (ImageView) inflater.inflate(R.layout.view_message_image, container, false);
            ImageLoader.getInstance().displayImage(images.get(i).getThumb(), image);
            // A final copy of the loop index, so each lambda keeps its own photo index.
            final int index = i;
            image.setOnClickListener(v -> albumClick.onCollectionClicked(index, images));
            container.addView(image);
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the number of reviews, because row 0 exists even without a review.
        // An empty list gives one row.
        return reviews.size() + 1;
    }

    /**
     * 0 for the user's own review (or the invitation), 1 for the others.
     */
    @Override
    public long getHeaderId(int position) {
        // Only row 0 has id 0, so the sticky header library draws one header above row 0 and one
        // above all the rows after it.
        return position == 0 ? 0 : 1;
    }

    @Override
    public ViewHolderHeader onCreateHeaderViewHolder(ViewGroup parent) {
        return new ViewHolderHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolderHeader holder, int position) {
        // The title depends only on whether the row is the first one.
        holder.title.setText(position == 0 ? R.string.your_review : R.string.reviews);
    }

    class ViewHolderInvite extends RecyclerView.ViewHolder {

        ViewHolderInvite(View itemView) {
            super(itemView);
            // Reports the invitation's row position, which is 0.
            itemView.findViewById(R.id.invite_button).setOnClickListener(v -> listener.onItemClick(v, getAdapterPosition()));
        }
    }

    class ViewHolderReview extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView author;
        private final TextView date;
        private final RatingBar rating;
        private final TextView text;
        private final LinearLayout images;
        private final View delete;

        ViewHolderReview(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.author_icon);
            author = itemView.findViewById(R.id.author_name);
            date = itemView.findViewById(R.id.review_date);
            rating = itemView.findViewById(R.id.review_rating);
            text = itemView.findViewById(R.id.review_text);
            images = itemView.findViewById(R.id.review_images);
            delete = itemView.findViewById(R.id.delete_review);
            // Registered on every review row, but the button is visible only on row 0.
            delete.setOnClickListener(v -> listener.onItemClick(v, getAdapterPosition()));
        }
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {

        final TextView title;

        ViewHolderHeader(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.header_text);
        }
    }
}
