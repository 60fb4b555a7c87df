/*
 * Serves a fixed list of prepared fragments to a pager through FragmentStatePagerAdapter, which
 * may destroy pages and later restore their saved state.
 */
package net.garnetix.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager over ready-made fragments, one page each.
 */
public class IconsAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> pages;

    public IconsAdapter(FragmentManager fragmentManager, ArrayList<Fragment> pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same prepared instance each time, never a new one.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
