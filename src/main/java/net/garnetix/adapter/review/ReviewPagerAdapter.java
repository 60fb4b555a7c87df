/*
 * Shows the company's reviews as paged cards. setItems copies the reviews into the adapter and
 * redraws. onCreateViewHolder inflates one card, and onBindViewHolder fills it from the review at
 * that position. Each bind also rebuilds the row of photo thumbnails through bindImages. The
 * holder passes taps on the card or the delete button to the SimpleItemClickListener with the last
 * bound position. A thumbnail tap calls the album click with that photo's index and the review's
 * whole image list.
 */
package net.garnetix.adapter.review;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerPagerAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.Review;
import net.garnetix.util.DateUtil;

/**
 * Review cards of the company page. The listener gets the tapped view: the card (ll_review_layout)
 * or the delete button (iv_delete), shown on the user's own review only. A tap on a photo goes to
 * the album click.
 */
public class ReviewPagerAdapter extends RecyclerPagerAdapter<ReviewPagerAdapter.ReviewHolder> {

    /**
     * Owned by the adapter and only replaced through setItems, so getItemCount and
     * onBindViewHolder always read the same list.
     */
    private final ArrayList<Review> reviews = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * Not final and not set by the constructor. It is read when a thumbnail is tapped, not at bind
     * time, so setAlbumClick only has to run before the first tap.
     */
    private CollectionClickListener albumClick;

    public ReviewPagerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setAlbumClick(CollectionClickListener albumClick) {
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

    @Override
    public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_review, parent, false);
        return new ReviewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ReviewHolder holder, int position) {
        Review review = reviews.get(position);
        // Holders are reused for other rows, so the position is rewritten on every bind. onClick
        // then reports the row currently shown.
        holder.position = position;
        ImageLoader.getInstance().displayImage(review.getAuthorIcon(), holder.icon, Garnetix.getRoundOptions());
        holder.author.setText(review.getAuthorName());
        holder.date.setText(DateUtil.createUIDate(review.getDate()));
        holder.rating.setRating(review.getRating());
        holder.text.setText(review.getText());
        // GONE rather than INVISIBLE, so the delete button takes no room on reviews by other
        // users.
        holder.delete.setVisibility(review.isMine() ? View.VISIBLE : View.GONE);
        bindImages(holder.images, review.getImages());
    }

    private void bindImages(LinearLayout container, ArrayList<ImagesURL> images) {
        // A reused holder still holds the previous review's thumbnails. Without this they would
        // stay and the new ones would be added after them.
        container.removeAllViews();
        // With an empty list the row is hidden and the loop below adds nothing.
        container.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < images.size(); i++) {
            ImageView image = (ImageView) inflater.inflate(R.layout.view_message_image, container, false);
            ImageLoader.getInstance().displayImage(images.get(i).getThumb(), image);
            // The lambda needs a final copy of i, so each thumbnail reports its own index. For
            // example, the third photo passes 2 along with the full list.
            final int index = i;
            image.setOnClickListener(v -> albumClick.onCollectionClicked(index, images));
            container.addView(image);
        }
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public void onNotifyItemChanged(ViewHolder viewHolder) {
    }

    class ReviewHolder extends ViewHolder implements View.OnClickListener {

        private final ImageView icon, delete;
        private final TextView author, date, text;
        private final RatingBar rating;
        private final LinearLayout images;
        private int position;

        ReviewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.author_icon);
            author = itemView.findViewById(R.id.author_name);
            date = itemView.findViewById(R.id.review_date);
            rating = itemView.findViewById(R.id.review_rating);
            text = itemView.findViewById(R.id.review_text);
            images = itemView.findViewById(R.id.review_images);
            delete = itemView.findViewById(R.id.iv_delete);
            // The card root and the delete button share this holder's onClick. The listener gets
            // the view itself and can tell them apart by id.
            itemView.findViewById(R.id.ll_review_layout).setOnClickListener(this);
            delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, position);
        }
    }
}
