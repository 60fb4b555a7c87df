/*
 * Hosts the navigation drawer list, tracks the selected row and passes choices on to the hosting
 * GarnetixActivity. onCreate builds the adapter and restores the selected position, onCreateView
 * finds the list and version label, and onActivityCreated attaches the adapter. The host must then
 * call setUp, which finds the DrawerLayout and builds the toolbar toggle that open, close, enable,
 * disable and configuration changes rely on. Adapter clicks arrive through onDrawerItemClicked and
 * go to selectItem, which updates the highlight, notifies the activity and closes the drawer after
 * a short delay.
 */
package net.garnetix.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.DrawerAdapter;
import net.garnetix.listener.DrawerClickListener;
import net.garnetix.model.Partition;
import net.garnetix.preferences.Preferences;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements DrawerClickListener {

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle navDrawerToggle;

	private DrawerAdapter drawerAdapter;

	private DrawerLayout drawerLayout;
	private RecyclerView drawerList;
	private View fragmentContainerView;
	/**
	 * -1 matches no row, so the first selection always goes through. The value is saved and
	 * restored across recreation.
	 */
	private int selectedPosition = -1;

	private static final String SELECTED_DRAWER_POSITION = "selected_drawer_position";

	private TextView version;

	private boolean enabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawerAdapter = new DrawerAdapter(this);

		// Restore the last selected item.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt(SELECTED_DRAWER_POSITION);
		}
	}

	@Override
	public void onDrawerItemClicked(View v, int position, int id) {
		selectItem(position, id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		// drawerList is set in onCreateView, which runs before this callback.
		drawerList.setAdapter(drawerAdapter);

		version.setText(Garnetix.getStr(R.string.app_version, getVersion()));
	}

	public String getVersion() {
		return Garnetix.getConfig().getVersion();
	}

	public int getCurrentID() {
		return drawerAdapter.getCurrentID();
	}

	public void open() {
		drawerLayout.openDrawer(fragmentContainerView);
	}

	public void close() {
		drawerLayout.closeDrawer(fragmentContainerView);
	}

	public void disable() {
		// Locking closed stops the drawer from being swiped open, and the toggle shows the up
		// arrow in place of the drawer icon. enable removes the lock and turns the drawer
		// indicator back on.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		navDrawerToggle.setDrawerIndicatorEnabled(false);
		navDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_up);
		enabled = false;
	}

	public void enable() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		navDrawerToggle.setDrawerIndicatorEnabled(true);
		enabled = true;
	}

	public void hideToggle() {
		getContext().getToolbar().setNavigationIcon(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		drawerList = rootView.findViewById(R.id.navigation_list);
		drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));

		version = rootView.findViewById(R.id.version);

		return rootView;
	}

	public boolean isDrawerOpen() {
		// Stays false until setUp has found the DrawerLayout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 */
	public void setUp() {
		drawerLayout = getContext().findViewById(R.id.drawer_layout);
		// The DrawerLayout is looked up through getContext, which casts the activity to
		// GarnetixActivity, and the drawer pane through the plain activity. Both must exist in the
		// activity layout.
		fragmentContainerView = getActivity().findViewById(R.id.navigation_drawer);

		// set a custom shadow that overlays the main content when the drawer opens
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		setUpDrawerToggle();

		// Defer code dependent on restoration of previous instance state.
		drawerLayout.post(() -> navDrawerToggle.syncState());

		drawerLayout.addDrawerListener(navDrawerToggle);
	}

	private void setUpDrawerToggle() {
		navDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				drawerLayout,
				getContext().getToolbar(),
				0,
				0) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Opening the drawer hides the soft keyboard.
				Garnetix.hideKeyboard(getActivity());
			}
		};

		navDrawerToggle.setDrawerIndicatorEnabled(true);
	}

	public void selectItem(int position, int id) {
		// Tapping the already selected row while the drawer is open only closes it, and only for
		// an authenticated user.
		if (selectedPosition == position && drawerLayout != null && isDrawerOpen() &&
				Preferences.getInstance().isUserAuthenticated()) {
			drawerLayout.closeDrawer(fragmentContainerView);
			return;
		}

		// Partitions 9 and 7, and 13 for an unauthenticated user, do not change the selection
		if (id != DrawerActivity.SHARE && id != DrawerActivity.BOOK && (Preferences.getInstance().isUserAuthenticated() || id != DrawerActivity.ENTRIES)) {
			// For ids that change the selection, picking the same position again returns here
			// without notifying the activity or closing the drawer.
			if (selectedPosition != position) {
				drawerAdapter.setSelection(position);
				selectedPosition = position;
			} else {
				return;
			}
		}

		// Reached after a new selection or for one of the ids that leave the highlight alone. The
		// activity acts on the id, and then the drawer closes.
		getContext().drawerItemSelected(id);
		// Close the drawer.
		closeDrawerWithDelay();
	}

	public void selectPartitionByID(int ID) {
		// Maps a partition id to its row, so the activity can select by id as if that row had been
		// tapped.
		selectItem(drawerAdapter.getPositionById(ID), ID);
	}

	private void closeDrawerWithDelay() {
		if (drawerLayout == null || fragmentContainerView == null) {
			return;
		}
		// The close is posted 200 ms later on a Handler for the calling thread's looper. The null
		// check covers calls made before setUp.
		new Handler().postDelayed(() -> drawerLayout.closeDrawer(fragmentContainerView), 200);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SELECTED_DRAWER_POSITION, selectedPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's indicator in step with the new configuration, so setUp must have run
		// first.
		navDrawerToggle.onConfigurationChanged(newConfig);
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public GarnetixActivity getContext() {
		return (GarnetixActivity) getActivity();
	}

	public void setModel(ArrayList<Partition> partitions) {
		drawerAdapter.setModel(partitions);
	}

	public void updateAmountBadges(int id, float amount, String iso) {
		getContext().updateAmountBadge(id, amount, iso);
	}
}
