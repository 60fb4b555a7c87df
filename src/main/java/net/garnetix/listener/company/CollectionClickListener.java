package net.garnetix.listener.company;

import java.util.ArrayList;

import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.ImagesURL;

/**
 * A photo of a collection was tapped; position indexes images.
 */
public interface CollectionClickListener extends DashboardEvent {
    void onCollectionClicked(int position, ArrayList<ImagesURL> images);
}
