/*
 * Shows interior photos in a horizontal list, with no more button. getCount returns zero, so the
 * count view is hidden unless setCount gave a non-zero value. setModel appends parsed image
 * entries, and onBindView passes them to the adapter. A tap sends the position and the whole image
 * list to each CollectionClickListener in events.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.AlbumAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.ImagesURL;

public class InteriorWidget extends DashboardWidget {

    private final ArrayList<ImagesURL> imagesURLs = new ArrayList<>();
    private AlbumAdapter adapter;

    public InteriorWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_company_interior, parent, true);
        // This is assigned during the super constructor. The field has no initializer, so the
        // value is kept.
        adapter = new AlbumAdapter(createItemClick());
        final RecyclerView list = view.findViewById(R.id.interior);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof CollectionClickListener)
                    ((CollectionClickListener) event).onCollectionClicked(position, imagesURLs);
            }
        };
    }

    @Override
    public void onBindView() {
        setupCount();
        adapter.setImagesURLs(imagesURLs);
    }

    @Override
    public void setModel(JSONArray array) {
        // Entries are appended and never cleared, so repeated setModel calls add duplicates of
        // anything sent again.
        for (int i = 0; i < array.size(); i++) {
            imagesURLs.add(new ImagesURL(array.getJSONObject(i)));
        }
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.interior);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getTag() {
        return "InteriorWidget";
    }

}
