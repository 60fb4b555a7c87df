package net.garnetix.listener;

import android.view.View;

/**
 * Clicks on a strip of attached photos: the photo itself, or its delete button.
 */
public interface PhotoClickListener {

    void onPhotoClick(View imageView, int pos);

    void onDeleteClick(int pos);
}
