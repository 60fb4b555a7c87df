package net.garnetix.ui.welcome;

import java.util.List;

import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.MvpView;

/**
 * Login-method screen: the buttons the server's login types allow, the social SDK dialogs and the
 * next screens.
 */
public interface WelcomeMvpView extends MvpView {

    void setSocialTypes(List<String> socialTypes);

    void showContent();

    void hideContent();

    void showBtnPhone();

    void openVkAuthDialog();

    void openGoogleAuthDialog();

    void openFacebookAuthDialog();

    void openOldAuthorization();

    void openTermsOfUse();

    /**
     * Receives the whole reply of a known social account.
     */
    void openGarnetixActivity(JSON user);

    /**
     * verificationCode links the social account to the phone entered next.
     */
    void openPhoneFragment(String verificationCode);
}
