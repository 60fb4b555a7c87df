/*
 * The operations the discounts presenter calls on its screen: show the list, open a discount's
 * company, and show or hide the empty placeholder.
 */
package net.garnetix.ui.discounts;

import java.util.List;

import net.garnetix.data.model.Discount;
import net.garnetix.ui.base.MvpView;

/**
 * Screen operations of the user's discount list.
 */
public interface DiscountsMvpView extends MvpView {

    void updateView(List<Discount> discounts);

    void openCompanyFragment(Discount discount);

    void showEmptyView();

    void hideEmptyView();

}
