package net.garnetix.ui.discounts;

import net.garnetix.ui.base.MvpPresenter;

/**
 * Discount screen actions: the initial load and a row click.
 */
public interface DiscountsMvpPresenter<V extends DiscountsMvpView> extends MvpPresenter<V> {

    void init();

    void onDiscountClicked(int position);

}
