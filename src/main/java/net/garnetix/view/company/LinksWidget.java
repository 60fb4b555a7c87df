/*
 * Shows a company's links in a horizontal list. setModel appends parsed Link entries, and
 * onBindView gives them to the adapter. Tapping a link sends its value to each LinkClickListener
 * in events. getCount returns zero, so the count view is hidden unless setCount was given a
 * non-zero value.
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
import net.garnetix.adapter.LinksAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.LinkClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Link;

public class LinksWidget extends DashboardWidget {

    private final ArrayList<Link> links = new ArrayList<>();
    private LinksAdapter adapter;

    public LinksWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_company_links, parent, true);
        // This is assigned during the super constructor. The field has no initializer, so the
        // value is kept.
        adapter = new LinksAdapter(createItemClick());
        final RecyclerView list = view.findViewById(R.id.links);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof LinkClickListener)
                    ((LinkClickListener) event).onLinkClicked(this.links.get(position).getValue());
            }
        };
    }

    @Override
    public void onBindView() {
        setupCount();
        adapter.setLinks(links);
    }

    @Override
    public void setModel(JSONArray array) {
        // Entries are appended and never cleared, so repeated setModel calls add up.
        for (int i = 0; i < array.size(); i++) {
            links.add(new Link(array.getJSONObject(i)));
        }
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.links);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getTag() {
        return "LinksWidget";
    }

}
