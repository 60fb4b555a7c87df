package net.garnetix.adapter.discount;

import net.garnetix.listener.SimpleItemClickListener;

/**
 * Promotions of one company: the rows leave the company out.
 */
public class DiscountCompanyListAdapter extends DiscountAdapter {

    public DiscountCompanyListAdapter(SimpleItemClickListener listener) {
        super(listener, false);
    }
}
