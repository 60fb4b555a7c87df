package net.garnetix.ui.welcome.phone;

import net.garnetix.ui.base.MvpPresenter;

/**
 * Phone screen actions. phoneNumber is the country code and the local digits, without "+".
 */
public interface PhoneMvpPresenter<V extends PhoneMvpView> extends MvpPresenter<V> {
    void init();

    void onContinueClick(String phoneNumber);
}
