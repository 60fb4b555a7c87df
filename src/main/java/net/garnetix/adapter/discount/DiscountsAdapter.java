package net.garnetix.adapter.discount;

import java.util.ArrayList;

import net.garnetix.model.Discount;

/**
 * Common face of the promotion list and pager adapters, so a screen can feed either kind.
 */
public interface DiscountsAdapter {

    void setDiscounts(ArrayList<Discount> discounts);

    void addDiscounts(ArrayList<Discount> discounts);
}
