package net.garnetix.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages over fragments made in advance. getItem returns those same instances, so callers can reach
 * a page directly; titles are set separately, one per page. Only the page shown is resumed, so a
 * page that loads in onResume does so when it is selected.
 */
public class SimplePagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;
    private ArrayList<String> titles = new ArrayList<>();

    public SimplePagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    public void setTitles(ArrayList<String> titles) {
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
