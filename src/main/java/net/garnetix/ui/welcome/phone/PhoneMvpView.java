package net.garnetix.ui.welcome.phone;

import java.util.List;

import net.garnetix.data.model.MobileCode;
import net.garnetix.ui.base.MvpView;

/**
 * updateView shows the loaded country codes. The open methods move on to captcha or confirmation.
 */
public interface PhoneMvpView extends MvpView {
    void updateView(List<MobileCode> mobileCodes);

    void openConfirmationFragment(String phoneNumber);

    void openCaptchaFragment(String captcha, String callback);
}
