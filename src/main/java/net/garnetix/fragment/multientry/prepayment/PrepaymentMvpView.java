package net.garnetix.fragment.multientry.prepayment;

import net.garnetix.ui.base.MvpView;

public interface PrepaymentMvpView extends MvpView {
    /**
     * Loads the payment page into the web view.
     */
    void updateView(String url);
}
