package net.garnetix.listener;

import android.view.View;

/**
 * Row click of a list or pager. The clicked view is passed on, so one listener can tell the row
 * body from its buttons by the view id.
 */
public interface SimpleItemClickListener {
    void onItemClick(View view, int position);
}
