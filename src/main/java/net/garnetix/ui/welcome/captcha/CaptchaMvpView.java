/*
 * Callbacks the captcha presenter uses to reload the image and to move on to confirmation.
 */
package net.garnetix.ui.welcome.captcha;

import net.garnetix.ui.base.MvpView;

public interface CaptchaMvpView extends MvpView {
    void updateView();

    void openConfirmationFragment();
}
