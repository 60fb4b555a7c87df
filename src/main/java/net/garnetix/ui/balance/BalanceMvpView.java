/*
 * The operations the balance presenter calls on its screen: show the list, open one balance's
 * operations, and show or hide the empty placeholder.
 */
package net.garnetix.ui.balance;

import java.util.List;

import net.garnetix.data.model.Balance;
import net.garnetix.ui.base.MvpView;

/**
 * Screen operations of the balance list.
 */
public interface BalanceMvpView extends MvpView {

    void updateView(List<Balance> balances);

    void openOperationsFragment(Balance balance);

    void showEmptyView();

    void hideEmptyView();

}
