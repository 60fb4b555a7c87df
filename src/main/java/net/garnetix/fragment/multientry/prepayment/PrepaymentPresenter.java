package net.garnetix.fragment.multientry.prepayment;

import net.garnetix.ui.base.BasePresenter;

public class PrepaymentPresenter<V extends PrepaymentMvpView> extends BasePresenter<V> {

    public void init(String url) {
        // The payment page URL comes from the reservation answer and is loaded unchanged.
        getMvpView().updateView(url);
    }
}
