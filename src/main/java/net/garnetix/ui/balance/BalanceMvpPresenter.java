package net.garnetix.ui.balance;

import net.garnetix.ui.base.MvpPresenter;

/**
 * Balance screen actions: the initial load and a row click.
 */
public interface BalanceMvpPresenter<V extends BalanceMvpView> extends MvpPresenter<V> {

    void init();

    void onBalanceClicked(int position);

}
