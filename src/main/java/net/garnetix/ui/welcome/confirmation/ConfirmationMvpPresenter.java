/*
 * Presenter contract for code confirmation, taking the phone, the typed code and the stored code.
 */
package net.garnetix.ui.welcome.confirmation;

import net.garnetix.ui.base.MvpPresenter;

public interface ConfirmationMvpPresenter<V extends ConfirmationMvpView> extends MvpPresenter<V> {
    void onContinueClick(String phone, String enteredCode, String code);
}
