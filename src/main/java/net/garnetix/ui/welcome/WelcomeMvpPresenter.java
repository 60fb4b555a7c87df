/*
 * Contract for the sign-in presenter: click handlers, token and response handling that ends in
 * login or phone verification, and the login-types request.
 */
package net.garnetix.ui.welcome;

import net.garnetix.ui.base.MvpPresenter;

public interface WelcomeMvpPresenter<V extends WelcomeMvpView> extends MvpPresenter<V> {

    void onVkClick();

    void onPhoneClick();

    void onGoogleClick();

    void onFacebookClick();

    void onTermsOfUseClick();

    void sendSocialTokenToServer(String token, String type);

    void sendConfirmationCodeToServer(String code);

    void handleUserResponseData(String response);

    void getLoginTypes(String countryCode, String os, String appId);
}
