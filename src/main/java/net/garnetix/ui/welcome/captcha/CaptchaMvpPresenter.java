/*
 * Presenter contract for the captcha screen: initial load, image tap, and continue with the
 * finished URL.
 */
package net.garnetix.ui.welcome.captcha;

import net.garnetix.ui.base.MvpPresenter;

public interface CaptchaMvpPresenter<V extends CaptchaMvpView> extends MvpPresenter<V> {
    void init();

    void onCaptchaClick();

    void onContinueClick(String url);
}
