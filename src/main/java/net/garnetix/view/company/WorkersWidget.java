/*
 * Shows workers as a dashboard card: setModel turns a JSON array into Worker objects, onBindView
 * hands that list to a grid adapter and toggles a more button, and taps on a worker or on the
 * button go to each entry in events that implements the matching listener, along with this
 * widget's tag. onCreateView must run before onBindView, since the adapter is created there.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.WorkerGridAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Worker;

public class WorkersWidget extends DashboardWidget implements View.OnClickListener {

	private final ArrayList<Worker> workers = new ArrayList<>();

	private WorkerGridAdapter adapter;

	public WorkersWidget(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.view_company_workers, parent, true);

		RecyclerView categories = v.findViewById(R.id.workers);
		adapter = new WorkerGridAdapter(createItemClick());
		// Horizontal orientation with a span count of 2 lays the workers out in two rows that
		// scroll sideways.
		categories.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
		categories.setAdapter(adapter);

		return v;
	}

	private SimpleItemClickListener createItemClick() {
		// The tapped position indexes the same workers list that onBindView gave the adapter, so
		// the ID sent belongs to the worker shown.
		return (v, position) -> {
			for (DashboardEvent e : events) {
				if (e instanceof ItemClickListener) {
					((ItemClickListener) e).onItemClicked(workers.get(position).getID(), getTag());
				}
			}
		};
	}

	@Override
	public String getTag() {
		return "WorkersWidget";
	}

	@Override
	public String getTitle() {
		return Garnetix.getStr(R.string.workers);
	}

	@Override
	public void setModel(JSONArray model) {
		// Each call appends to the existing list without clearing it.
		for (int i = 0; i < model.size(); i++) {
			workers.add(new Worker(model.getJSONObject(i)));
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void initCallbacks() {

	}

	@Override
	public void onBindView() {
		// The button appears only when fewer workers are held than the total count, e.g. 6 held of
		// 10.
		getContainerView().findViewById(R.id.more_button).setVisibility(workers.size() < count ? View.VISIBLE : View.GONE);
		setupCount();

		getContainerView().findViewById(R.id.more_button).setOnClickListener(WorkersWidget.this);

		adapter.setWorkers(workers);
	}

	@Override
	public void onClick(View v) {
		for (DashboardEvent e : events) {
			if (e instanceof MoreClickListener) {
				((MoreClickListener) e).onMoreClick(getTag());
			}
		}
	}
}
