/*
 * Builds the sign-in screen. After inflation it asks the presenter which login types apply to the
 * saved country, then adds a button for each social type the server lists, plus the phone button
 * and divider when enabled. Each click goes to the presenter, which calls back an open method that
 * starts the matching flow. Google, VK and Facebook results all return through onActivityResult.
 * Each token then goes to the presenter, which either authenticates through the host LoginActivity
 * or opens the phone screen with a code.
 */
package net.garnetix.ui.welcome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.data.Api;
import net.garnetix.fragment.login.AuthorizationFragment;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.welcome.phone.PhoneFragment;

/**
 * Авторизация
 */

public class WelcomeFragment extends BaseMvpFragment implements WelcomeMvpView {

    /**
     * Type names as the server lists them in setSocialTypes; the same string is sent as the type
     * alongside the matching token.
     */
    private static final String FACEBOOK = "facebook";
    private static final String VK = "vk";
    private static final String GOOGLE = "google";

    // Google
    private static final int RC_SIGN_IN_GOOGLE = 1007;
    /**
     * Assigned only in setupGoogle, which runs when the Google button is added;
     * openGoogleAuthDialog relies on it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    // VK
    private static final int RC_SIGN_IN_VK = 1008;

    /**
     * Root of the inflated layout; showContent and hideContent toggle its visibility while login
     * types load.
     */
    private View fragmentView;
    private WelcomePresenter<WelcomeMvpView> mPresenter;
    /**
     * Created in onCreate and registered with the Facebook button in setupFacebook. It is fed
     * every activity result, which is how the Facebook callback fires.
     */
    private CallbackManager mCallbackManager;
    /**
     * Invisible Facebook button, replaced each time addBtnFacebook runs; the visible custom button
     * clicks it through the presenter.
     */
    LoginButton mFacebookLoginButton;
    private TextView tvSocialTitle;
    private TextView btnPhone;
    private TextView tvDivider;
    /**
     * Generated buttons are appended here in the order the server lists the types.
     */
    private LinearLayout socialTypesContainer;

    public static WelcomeFragment newInstance() {
        Bundle args = new Bundle();
        WelcomeFragment loginSocialsFragment = new WelcomeFragment();
        loginSocialsFragment.setArguments(args);
        return loginSocialsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new WelcomePresenter<>();
        mPresenter.onAttach(this);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null)
            getContext().hideToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        bindView(view);
        // Must be set before getLoginTypes, which calls hideContent on this view right away.
        fragmentView = view;
        // The saved country code, the fixed platform name "android" and the app id select which
        // login types the server returns.
        String countryCode = Preferences.getInstance().getCheckedCountryCode();
        mPresenter.getLoginTypes(countryCode, "android", Garnetix.getAppId());
        return view;
    }

    private void bindView(View view) {
        View tvTermOfUse = view.findViewById(R.id.tv_term_of_use);
        // Clicks only notify the presenter, which decides what to open and calls back into this
        // fragment.
        tvTermOfUse.setOnClickListener(v -> mPresenter.onTermsOfUseClick());

        btnPhone = (TextView) view.findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener((v) -> mPresenter.onPhoneClick());

        tvSocialTitle = (TextView) view.findViewById(R.id.tv_social_title);
        tvDivider = (TextView) view.findViewById(R.id.tv_divider);
        socialTypesContainer = (LinearLayout) view.findViewById(R.id.social_types_container);
    }

    @Override
    public void setSocialTypes(List<String> socialTypes) {
        // With no social types, no buttons are added and the title and divider keep their current
        // visibility.
        if (socialTypes == null || socialTypes.size() == 0) {
            return;
        }
        tvSocialTitle.setVisibility(View.VISIBLE);
        for (String socialType : socialTypes) {
            // Unknown type names are skipped; a repeated name adds a second button of that kind.
            switch (socialType) {
                case FACEBOOK:
                    addBtnFacebook();
                    break;
                case VK:
                    addBtnVk();
                    break;
                case GOOGLE:
                    addBtnGoogle();
                    break;
            }
        }
        // Depends on the presenter calling showBtnPhone first. For example, phone flag 1 with
        // ["vk", "google"] shows the title, two buttons and the divider.
        if (btnPhone.getVisibility() == View.VISIBLE) {
            tvDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showContent() {
        fragmentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideContent() {
        fragmentView.setVisibility(View.GONE);
    }

    @Override
    public void showBtnPhone() {
        btnPhone.setVisibility(View.VISIBLE);
    }

    /**
     * Built in code with the same size, margins and text style as the Google and Facebook buttons;
     * only the background, label and click target differ.
     */
    private void addBtnVk() {
        //TODO: move to xml
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        layoutParams.setMargins(dimenToInt(R.dimen.spacing_extra_large),
                dimenToInt(R.dimen.spacing_medium),
                dimenToInt(R.dimen.spacing_extra_large), 0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.bgr_vk_welcome);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.welcome_vk_label));
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setOnClickListener((v) -> mPresenter.onVkClick());

        socialTypesContainer.addView(textView);
    }

    private void addBtnGoogle() {
        //TODO: move to xml
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        layoutParams.setMargins(dimenToInt(R.dimen.spacing_extra_large),
                dimenToInt(R.dimen.spacing_medium),
                dimenToInt(R.dimen.spacing_extra_large), 0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.bgr_google_welcome);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.welcome_google_label));
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setOnClickListener((v) -> mPresenter.onGoogleClick());

        socialTypesContainer.addView(textView);

        // The Google client is built only once its button exists, so openGoogleAuthDialog can
        // start its sign-in intent.
        setupGoogle();
    }

    private void addBtnFacebook() {
        // The frame stacks the custom button and the hidden LoginButton in one container slot.
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams frameLayoutLP = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(frameLayoutLP);

        //TODO: move to xml
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        layoutParams.setMargins(dimenToInt(R.dimen.spacing_extra_large),
                dimenToInt(R.dimen.spacing_medium),
                dimenToInt(R.dimen.spacing_extra_large), 0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.bgr_fb_welcome);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.welcome_fb_label));
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setOnClickListener((v) -> mPresenter.onFacebookClick());

        // Hidden Facebook button, clicked programmatically from the custom button
        mFacebookLoginButton = new LoginButton(getContext());
        LinearLayout.LayoutParams fbLoginButtonLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        fbLoginButtonLp.setMargins(dimenToInt(R.dimen.spacing_normal),
                dimenToInt(R.dimen.spacing_normal),
                dimenToInt(R.dimen.spacing_normal), 0);
        mFacebookLoginButton.setLayoutParams(fbLoginButtonLp);
        // GONE keeps the SDK's own button out of layout, while performClick from
        // openFacebookAuthDialog still triggers it.
        mFacebookLoginButton.setVisibility(View.GONE);

        frameLayout.addView(textView);
        frameLayout.addView(mFacebookLoginButton);

        socialTypesContainer.addView(frameLayout);

        // Must follow creating the button, because setupFacebook configures this new instance.
        setupFacebook();
    }

    private int dimenToInt(int dimenId) {
        // getDimension returns pixels as a float and the cast truncates, so 48.75 px becomes 48.
        return (int) getResources().getDimension(dimenId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google request code is handled here; every result also goes to the two SDK
        // handlers below.
        if (requestCode == RC_SIGN_IN_GOOGLE) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }

        // The VK SDK is handed every result regardless of request code; a token it yields goes to
        // the presenter tagged vk.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                mPresenter.sendSocialTokenToServer(res.accessToken, VK);
            }

            @Override
            public void onError(VKError error) {
                String errorMessage;
                // A toast appears only when both the error and its message are non-null.
                if (error != null && (errorMessage = error.errorMessage) != null) {
                    Garnetix.showToast(errorMessage);
                }
            }
        });

        // The Facebook callback manager gets every result and triggers the callback registered in
        // setupFacebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, and a null account is ignored, so
            // only a signed-in account reaches the server call.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                // Sends the ID token requested in setupGoogle, not an access token.
                mPresenter.sendSocialTokenToServer(account.getIdToken(), GOOGLE);
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
        }
    }

    @Override
    public void openVkAuthDialog() {
        startVkServiceActivity();
    }

    @Override
    public void openOldAuthorization() {
        if (getContext() != null) {
            getContext().setFragmentWithoutTransition(new AuthorizationFragment(), null, true);
        }
    }

    @Override
    public void openTermsOfUse() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // The path is appended to the base URL with no separator, and the page opens in whatever
        // app handles ACTION_VIEW.
        i.setData(Uri.parse(Api.INSTANCE.getMain() + "pages/terms_of_use"));
        startActivity(i);
    }

    @Override
    public void openGoogleAuthDialog() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result returns to onActivityResult under RC_SIGN_IN_GOOGLE.
        startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
    }

    @Override
    public void openFacebookAuthDialog() {
        // Starts the Facebook login through the hidden LoginButton; its outcome goes to the
        // callback in setupFacebook.
        mFacebookLoginButton.performClick();
    }

    @Override
    public LoginActivity getContext() {
        // Returns null when detached, which is why callers check it; any other host activity type
        // makes the cast throw.
        return (LoginActivity) getActivity();
    }

    private void startVkServiceActivity() {
        // Starts VKServiceActivity with extras arg1, arg2 (a scope list holding only "offline")
        // and arg4 (the SDK's custom-initialize flag).
        final Intent intent = new Intent(getActivity(), VKServiceActivity.class);
        intent.putExtra("arg1", "Authorization");
        ArrayList<String> scopes = new ArrayList<>();
        scopes.add("offline");
        intent.putStringArrayListExtra("arg2", scopes);
        intent.putExtra("arg4", VKSdk.isCustomInitialize());
        // The Authorization outer code is the request code, so the result returns to
        // onActivityResult for VKSdk to process.
        startActivityForResult(intent,
                VKServiceActivity.VKServiceType.Authorization.getOuterCode());
    }

    @Override
    public void openGarnetixActivity(JSON user) {
        if (getContext() != null) {
            // Hands the user JSON built by the presenter to the host activity's authenticate.
            getContext().authenticate(user);
        }
    }

    private void setupFacebook() {
        // Binding to this fragment routes the login result to this fragment's onActivityResult.
        mFacebookLoginButton.setFragment(this);
        mFacebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Callback registration
        mFacebookLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only success sends a token; cancel and error end the flow here.
                mPresenter.sendSocialTokenToServer(loginResult.getAccessToken().getToken(), FACEBOOK);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });

    }

    private void setupGoogle() {
        Activity activity = getActivity();
        // Without an activity, no client is built and mGoogleSignInClient stays unset. The options
        // built next include requestIdToken, without which getIdToken in handleSignInResult
        // returns null.
        if (activity == null) {
            return;
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Garnetix.getRequestIdToken())
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    @Override
    public void openPhoneFragment(String verificationCode) {
        if (getContext() != null) {
            // Opens the phone screen with the server-issued code; skipped when detached.
            getContext().setFragmentWithoutTransition(PhoneFragment.newInstance(verificationCode),
                    null, true);
        }
    }
}
