/*
 * Receives clicks on drawer items: the view, its position and an id.
 */
package net.garnetix.listener;

import android.view.View;

public interface DrawerClickListener {

    void onDrawerItemClicked(View v, int position, int id);
}
