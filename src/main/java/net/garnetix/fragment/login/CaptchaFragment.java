/*
 * Shows a captcha image and lets the user submit its text or ask for a fresh one. The image URL
 * and a callback token come from the arguments or from a later server reply. Submitting the text
 * calls the captcha endpoint with that token and reports the result to the CaptchaListener given
 * to the constructor. Refreshing re-sends the phone check for the "recovery" or "registration"
 * flow named by the type argument. This fragment listens for that reply itself and swaps in the
 * new image and token when the reply carries them.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaFragment extends ChildFragment implements View.OnClickListener, HttpResponseListener {

    private View fragmentView;
    private EditText captchaText;
    private ImageView captchaView;
    /**
     * url and callback hold the current captcha and are replaced together when a reply brings a
     * new pair, so a submit uses the token that belongs to the image last loaded.
     */
    private String url, callback, phoneNumber, type;
    /**
     * May be null; each notification checks for null before calling it.
     */
    private final CaptchaListener captchaListener;
    /**
     * Result of submitting the captcha text: any answer counts as success, while an error reports
     * failure and shows the server message if there is one.
     */
    private final HttpResponseListener captchaVerify = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject jo) throws JSONException {
            if (captchaListener != null) captchaListener.captchaSuccess();
        }

        @Override
        public void onError(String s, int errorCode) {
            if (captchaListener != null) captchaListener.captchaFailure();
            if (s != null) Garnetix.showToast(s);
        }
    };

    /**
     * The listener receives captchaSuccess or captchaFailure after each submitted answer.
     */
    public CaptchaFragment(CaptchaListener captchaListener) {
        this.captchaListener = captchaListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.confirmation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login_captcha, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        captchaText = fragmentView.findViewById(R.id.captcha_text);
        captchaView = fragmentView.findViewById(R.id.captcha_image);

        if (url != null && !url.equals("")) {
            popBackStack();
        }
        // Values already held from an earlier view creation take precedence; only a null or empty
        // url or callback is filled from the arguments.
        if (url == null || url.equals("")) {
            url = getArguments().getString("url");
        }
        if (callback == null || callback.equals("")) {
            callback = getArguments().getString("callback");
        }
        phoneNumber = getArguments().getString("phone");
        type = getArguments().getString("type");
        if (url == null || callback == null) {
            popBackStack();
        }
        // Loads the captcha image into the view with the app's shared display options.
        ImageLoader.getInstance().displayImage(url, captchaView, Garnetix.getDisplayImageOptions());

        fragmentView.findViewById(R.id.btn_continue).setOnClickListener(view -> {
            String text = captchaText.getText().toString();
            // The typed text and the callback token are passed to the query builder, and the body
            // argument is null, so no form parameters are posted.
            new OkHttpQuery(Queries.captchaGenerate(text, callback), getContext(), captchaVerify, null, Garnetix.getStr(R.string.checking)).execute();
        });
        ImageView updateCaptcha = fragmentView.findViewById(R.id.update_captcha);
        updateCaptcha.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_captcha:
                // Only the "recovery" and "registration" types trigger a refresh, and any other
                // type makes the refresh icon do nothing. Recovery sends just the phone and the
                // type, while registration also re-sends the name and password from the arguments.
                if ("recovery".equals(type)) {
                    new OkHttpQuery(Queries.checkPhone(), getContext(), this, POST.checkPhoneParam(phoneNumber, type), Garnetix.getStr(R.string.validating_phone)).execute();
                }
                if ("registration".equals(type)) {
                    Bundle args = getArguments();
                    String phone = args.getString("phone");
                    String name = args.getString("name");
                    String password = args.getString("password");
                    new OkHttpQuery(Queries.checkPhone(), getContext(), this, POST.checkPhoneParamRegistration(phone, name, password, type), Garnetix.getStr(R.string.validating_phone)).execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnswerReceived(JSONObject jo) throws JSONException {
        JSON json = new JSON(jo);
        // A top-level "captcha" key is handled on its own and ends processing. Otherwise any
        // message is toasted, and a nested "data" object is checked for a new captcha and callback
        // pair.
        if (json.contains("captcha")) {
            updateCaptcha(json);
            return;
        }
        if (json.contains("message")) {
            Garnetix.showToast(json.getString("message"));
        }
        if (json.contains("data")) {
            JSON dataJson = json.getJSONObject("data");
            if (dataJson.contains("captcha") && dataJson.contains("callback")) {
                updateCaptcha(dataJson);
            }
        }
    }

    private void updateCaptcha(JSON json) {
        String url = json.getString("captcha");
        String callback = json.getString("callback");
        // Both values must be present before either is replaced, so url and callback never come
        // from different replies.
        if (url != null && callback != null) {
            this.url = url;
            this.callback = callback;
            ImageLoader.getInstance().displayImage(this.url, captchaView, Garnetix.getDisplayImageOptions());
        }

    }

    @Override
    public void onError(String s, int errorCode) {
        // Uses a generic phone-checking error text when the server sent none.
        Garnetix.showToast(s == null ? Garnetix.getStr(R.string.error_on_phone_checking) : s);
    }

    /**
     * Implemented by the screens that open a captcha, so they learn whether the submitted text was
     * accepted.
     */
    public interface CaptchaListener {
        void captchaSuccess();

        void captchaFailure();

    }

}
