/*
 * View contract driven by presenters: a loading indicator, errors and messages as text or string
 * resources, and the reaction to an expired token.
 */
package net.garnetix.ui.base;

import androidx.annotation.StringRes;

public interface MvpView {

    void showLoading();

    void hideLoading();

    void openActivityOnTokenExpire();

    void onError(String message);

    void onError(@StringRes int resId);

    void showMessage(@StringRes int resId);

    void showMessage(String message);

}
