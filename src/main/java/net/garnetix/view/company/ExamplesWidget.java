/*
 * Shows a horizontal strip of large album images with a more button. A tap on any image, or on the
 * button, calls onExamplesClick on every ExamplesClickListener in events, and the tapped position
 * is not passed on. setModel appends parsed image entries, and onBindView gives the list to the
 * adapter.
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
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.listener.dashboard.ExamplesClickListener;
import net.garnetix.model.ImagesURL;

public class ExamplesWidget extends DashboardWidget implements View.OnClickListener {

    private final ArrayList<ImagesURL> imagesURLs = new ArrayList<>();
    private AlbumAdapter adapter;

    public ExamplesWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_company_examples, parent, true);
        adapter = new AlbumAdapter(createItemClick());
        adapter.setBig();
        final RecyclerView list = view.findViewById(R.id.examples);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // onBindView sets this listener again, which just replaces it with the same one.
        view.findViewById(R.id.more_button).setOnClickListener(this);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof ExamplesClickListener)
                    ((ExamplesClickListener) event).onExamplesClick();
            }
        };
    }

    @Override
    public void onBindView() {
        // The button is visible only while fewer images are loaded than count, for example 4 of
        // 10. When count is unset (0), the button stays hidden.
        getContainerView().findViewById(R.id.more_button).setVisibility(this.imagesURLs.size() < count ? VISIBLE : GONE);
        setupCount();
        getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
        adapter.setImagesURLs(imagesURLs);
    }

    @Override
    public void setModel(JSONArray array) {
        // Entries are appended and never cleared, so a second setModel keeps the earlier images.
        for (int i = 0; i < array.size(); i++) {
            imagesURLs.add(new ImagesURL(array.getJSONObject(i)));
        }
    }

    @Override
    public void onClick(View view) {
        for (DashboardEvent event : events) {
            if (event instanceof ExamplesClickListener)
                ((ExamplesClickListener) event).onExamplesClick();
        }
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.examples);
    }

    @Override
    public int getCount() {
        // Returns the count set by the caller, so setupCount hides the count view unless setCount
        // was given a non-zero value.
        return count;
    }

    @Override
    public String getTag() {
        return "ExamplesWidget";
    }

}
