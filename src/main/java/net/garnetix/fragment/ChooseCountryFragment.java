/*
 * Shows the mobile country codes from the repository in a RecyclerView. The list and adapter are
 * built in onCreate, and onViewCreated only attaches the adapter. Tapping a row stores that
 * country's tag in Preferences and pops the back stack to return to the previous screen.
 */
package net.garnetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.ChooseCountryAdapter;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.MobileCode;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.preferences.Preferences;

public class ChooseCountryFragment extends BaseFragment {

  private View fragmentView;

  private List<MobileCode> countriesList;

  private ChooseCountryAdapter adapter;

  /**
   * position indexes countriesList, the same list given to the adapter, so rows and entries line
   * up.
   */
  private final SimpleItemClickListener countryClick = new SimpleItemClickListener() {
    @Override
    public void onItemClick(View v, int position) {
      MobileCode country = countriesList.get(position);
      Intent intent = new Intent();
      intent.putExtra("country", country);
      Preferences.getInstance().setCheckedCountry(country.getTag());
      ChooseCountryFragment.this.getContext().getSupportFragmentManager().popBackStack();
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    // The drawer is disabled only when the host is a GarnetixActivity.
    if (getContext() instanceof GarnetixActivity) {
      ((GarnetixActivity) getContext()).disableDrawer();
    }
    getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_country));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Loaded in onCreate so the adapter already has its data when the view is created.
    countriesList = RepositoryImpl.getInstance().getMobileCodes();
    adapter = new ChooseCountryAdapter(countryClick);
    adapter.setCountries(countriesList);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    fragmentView = inflater.inflate(R.layout.fragment_choose_country, container, false);
    return fragmentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The list has a vertical LinearLayoutManager and default item animations, using the adapter
    // built in onCreate.
    RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.country_list);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
    RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(animator);
    recyclerView.setAdapter(adapter);
  }

}
