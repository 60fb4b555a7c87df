/*
 * Code-entry step of registration. The arguments carry the name, password, phone and email
 * collected earlier. The finish button is enabled only when the typed code has more than three
 * characters. Pressing it first verifies the code with the server, and only if that check passes
 * does it post the full registration. A successful registration reply goes to the activity's
 * authenticate method. The retry button asks PhoneChecker to resend the code, possibly through a
 * captcha that reports back via the CaptchaListener methods.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PhoneChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPhoneFragment extends ChildFragment implements View.OnClickListener, CaptchaFragment.CaptchaListener {

    private View fragmentView;
    private EditText codeEditText;
    private String phone;
    /**
     * Set when finish is pressed and reused by the registration request, so the key registered is
     * the one just checked even if the field is edited in the meantime.
     */
    private String key;
    private String name, email;
    private String password;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.confirmation));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login_confirm, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        name = getArguments().getString("name");
        password = getArguments().getString("password");
        phone = getArguments().getString("phone");
        email = getArguments().getString("email");
        codeEditText = fragmentView.findViewById(R.id.code_text);
        setupTextWatcher();
        codeEditText.requestFocus();
        String countryCode = getArguments().getString("country_code");
        String localPhoneNumber = getArguments().getString("phone_number_without_code");
        ((TextView) fragmentView.findViewById(R.id.phone_hint)).setText(Html.fromHtml(getString(R.string.sent_code_message, FormatUtils.getUIPhoneNumber(countryCode, localPhoneNumber))));
        fragmentView.findViewById(R.id.finish_registration_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.retry_code_button).setOnClickListener(this);
    }

    private void setupTextWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only for four or more characters: "123" keeps the button disabled and
                // "1234" enables it. Nothing else checks the length before the request.
                fragmentView.findViewById(R.id.finish_registration_button).setEnabled(s.length() > 3);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.retry_code_button:
                PhoneChecker checker = new PhoneChecker(getContext(), getChildFragmentManager());
                // The success callback is null, so a direct resend gives no feedback here; only
                // the captcha route reports back, through captchaSuccess.
                checker.checkPhoneRegistration(phone, name, password, null, this);
                break;
            case R.id.finish_registration_button:
                key = codeEditText.getText().toString();
                // Sends the phone and the code with the "registration" flow type to a check-only
                // endpoint; the account is created only in the follow-up request.
                new OkHttpQuery(Queries.checkKey(), getContext(), checkKeyCallback(), POST.checkKeyParam(phone, "registration", key), Garnetix.getStr(R.string.validating_phone)).execute();
                break;
            default:
                break;
        }
    }


    private HttpResponseListener checkKeyCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jo) throws JSONException {
                JSON result = new JSON(jo);
                JSON dataJson = result.getJSONObject("data");
                // The check passes only when data.check is the string "1"; any other value shows a
                // wrong-code toast and stops the flow.
                if (dataJson.getString("check").equals("1")) {
                    // Posts phone, email, name, the verified key and password together, so all
                    // five must have come through the arguments or from the checked field.
                    new OkHttpQuery(Queries.registration(), getContext(), registerCallback(), POST.registrationParams(phone, email, name, key, password), Garnetix.getStr(R.string.signing_up)).execute();
                } else {
                    Garnetix.showToast("Неправильный код");
                }
            }

            @Override
            public void onError(String s, int errorCode) {
                if (s != null) Garnetix.showToast(s);
            }
        };
    }

    private HttpResponseListener registerCallback() {
        return new HttpResponseListener() {


            @Override
            public void onAnswerReceived(JSONObject jo) throws JSONException {

                JSON result = new JSON(jo);
                // Hands the whole registration reply to the activity, which signs the user in from
                // it.
                getContext().authenticate(result);
            }

            @Override
            public void onError(String s, int errorCode) {
                if (s != null) Garnetix.showToast(s);
            }
        };
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix.hideKeyboard(getActivity());

    }

    @Override
    public void captchaSuccess() {
        // A solved captcha triggers the activity's back action instead of opening a new screen.
        getContext().onBackPressed();
    }

    @Override
    public void captchaFailure() {

    }

}
