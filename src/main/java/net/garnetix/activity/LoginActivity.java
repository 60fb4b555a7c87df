package net.garnetix.activity;

import android.content.Intent;
import android.os.Bundle;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.network.SendDeviceTokenService;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.welcome.WelcomeFragment;

/**
 * Sign-in and registration screens, starting from the choice of sign-in method. The main screen
 * starts it for a result; on the first run StartActivity starts it plainly, and it then opens the
 * main screen itself.
 */
public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentWithoutTransition(WelcomeFragment.newInstance(), null, false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_activity;
    }

    /**
     * Takes the whole sign-in response, with the user in "data". The device token is sent again
     * so that pushes reach the signed-in user.
     */
    public void authenticate(JSON response) {
        Preferences.getInstance().setUserData(response.getJSONObject("data"));
        Preferences.getInstance().setUserAuthentication(true);
        SendDeviceTokenService.start();
        if (Preferences.getInstance().isStarted()) {
            setResult(RESULT_OK);
            finish();
        } else {
            startMainScreen();
        }
    }

    /**
     * On the first run nothing lies behind this screen, so leaving its first page opens the main
     * screen signed out.
     */
    @Override
    public void onBackPressed() {
        if (!Preferences.getInstance().isStarted() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            startMainScreen();
        } else {
            super.onBackPressed();
        }
    }

    private void startMainScreen() {
        startActivity(new Intent(this, Garnetix.getConfig().getMainActivityClass()));
        finish();
    }
}
