package net.garnetix.adapter.discount;

import net.garnetix.listener.SimpleItemClickListener;

/**
 * Promotion pages of all companies: each page also names its company.
 */
public class DiscountPagerAdapter extends DiscountCompanyPagerAdapter {

    public DiscountPagerAdapter(SimpleItemClickListener listener) {
        super(listener, true);
    }
}
