/*
 * Runs social sign-in from the welcome screen with the real provider SDKs, playing the provider's
 * side: click starts the provider's activity for a result, the test builds what that activity
 * would return, and receiveResult hands it back to LoginActivity. A known account finishes
 * LoginActivity at once. A new account goes on to link a phone, through the captcha the backend
 * asks for after the codes spent beforehand, and then the SMS code. The two find methods search
 * the view tree depth-first, by label text or by view class.
 */
package net.garnetix.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.vk.sdk.VKServiceActivity;

import java.util.Collections;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.welcome.captcha.CaptchaFragment;
import net.garnetix.ui.welcome.confirmation.ConfirmationFragment;
import net.garnetix.ui.welcome.phone.PhoneFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static net.garnetix.login.LoginSteps.post;
import static net.garnetix.login.LoginSteps.top;
import static net.garnetix.login.LoginSteps.type;
import static net.garnetix.login.LoginSteps.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: social sign-in. Each SDK runs as it is up to the outside world: the test stands in for
 * the provider's page or app and hands back what the SDK's own activity returns.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    @Test
    public void knownAccountsSignIn() throws Exception {
        LoginActivity login = welcome();
        // Social buttons are found by their label text inside the social container, not by id.
        ShadowActivity.IntentForResult started = click(login, R.string.welcome_vk_label);
        assertEquals(VKServiceActivity.class.getName(), started.intent.getComponent().getClassName());
        // VK's activity shows its sign-in page, which ends on the redirect address with the token.
        Activity vk = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        // The sign-in page is the WebView inside the dialog VK's activity shows.
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // Stands in for the page navigating to the redirect address after sign-in; the token and
        // user id travel in the fragment part of that address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://oauth.vk.com/blank.html#access_token=vk-token-dmitry&expires_in=0&user_id=2");
        TestBackend.await(vk::isFinishing);
        // Robolectric doesn't deliver results between activities by itself, so VK's result code
        // and intent are passed back by hand.
        shadowOf(login).receiveResult(started.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        // LoginActivity finishes once the backend has accepted the token.
        TestBackend.await(login::isFinishing);
        assertEquals("Дмитрий Орлов", Preferences.getInstance().getUserName());

        // A second welcome screen within the same backend state, for the Google path.
        LoginActivity again = welcome();
        started = click(again, R.string.welcome_google_label);
        // What Google's sign-in activity returns: the account with its ID token.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"tokenId\":\"google-token-katya\","
                + "\"expirationTime\":\"" + Long.MAX_VALUE / 1000 + "\",\"obfuscatedIdentifier\":\"katya\",\"grantedScopes\":[]}");
        // The account and a success status go under the keys Google's sign-in result is read from.
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(again).receiveResult(started.intent, Activity.RESULT_OK, result);
        TestBackend.await(again::isFinishing);
        assertEquals("Екатерина Соколова", Preferences.getInstance().getUserName());
    }

    @Test
    public void newAccountLinksAPhone() {
        String number = "79031112233";
        // The number has had two codes this hour, so the server asks for a captcha.
        post("check/number/", "type", "recovery", "number", number);
        post("check/number/", "type", "recovery", "number", number);
        LoginActivity login = welcome();
        ShadowActivity.IntentForResult started = click(login, R.string.welcome_fb_label);
        // What Facebook's login activity returns for the request it was given.
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token takes the request's application id and permissions so it matches the request;
        // "100" is the Facebook user id it carries.
        AccessToken token = new AccessToken("fb-token-new", request.getApplicationId(), "100", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token));
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result);
        // An unknown account is not signed in; the phone screen comes up to link a number, awaited
        // until its field exists.
        TestBackend.await(() -> top(login) instanceof PhoneFragment && login.findViewById(R.id.et_phone) != null);

        // Local digits only: 9031112233.
        type(login, R.id.et_phone, number.substring(1));
        login.findViewById(R.id.btn_continue).performClick();
        TestBackend.await(() -> top(login) instanceof CaptchaFragment);
        // The captcha image address sits in the arguments under this key; the backend gives the
        // text for it.
        String image = top(login).getArguments().getString("ARGUMENT_CAPTCHA");
        type(login, R.id.et_code, TestBackend.server().captchaText(image));
        login.findViewById(R.id.btn_continue).performClick();
        TestBackend.await(() -> top(login) instanceof ConfirmationFragment);
        type(login, R.id.et_code, TestBackend.server().lastSmsCode(number));
        login.findViewById(R.id.btn_continue).performClick();
        TestBackend.await(login::isFinishing);

        assertEquals("Дмитрий Орлов", Preferences.getInstance().getUserName());
        // The backend now resolves the Facebook token to account id 2, so the link persisted.
        assertEquals(2, post("user/social/", "type", "facebook", "token", "fb-token-new").optJSONObject("data").optInt("id"));
    }

    /**
     * Clicks the welcome button with the label and answers with the activity it started.
     */
    private static ShadowActivity.IntentForResult click(LoginActivity login, int label) {
        // Throws NullPointerException if no view carries the label.
        find(login.findViewById(R.id.social_types_container), Garnetix.getStr(label)).performClick();
        TestBackend.await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /**
     * Depth-first, first match wins, and visibility is not checked, unlike LoginSteps.shows;
     * returns null if nothing matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Same search by class; the view itself counts, so a root of that type is returned.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
