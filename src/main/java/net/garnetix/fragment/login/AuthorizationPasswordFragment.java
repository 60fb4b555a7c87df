/*
 * Password step of sign-in for a number the server already knows. It reads the phone arguments
 * passed by the number-check screen and shows the formatted number. On sign-in it posts the
 * digits-only phone with the typed password. A reply whose error message is null is handed to the
 * activity's authenticate method. The remind-password link forwards the number details to the
 * confirmation-message screen to start recovery.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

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

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationPasswordFragment extends ChildFragment implements View.OnClickListener {
    /**
     * Full phone as received in the "phone" argument; it is used for the login request and,
     * without its first character, for recovery.
     */
    private String login;
    private EditText passwordField;
    private View fragmentView;
    private Toolbar toolbar;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.password);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_authorization_password, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Garnetix.showKeyboard(getActivity());
        passwordField = fragmentView.findViewById(R.id.password);
        fragmentView.findViewById(R.id.sign_in_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.remind_password).setOnClickListener(this);
        // The arguments must be present: this fragment relies on the bundle built by the
        // number-check screen and does not check for null.
        login = getArguments().getString("phone");

        String countryCode = getArguments().getString("country_code");
        String phoneNumber = getArguments().getString("phone_number_without_code");

        // The on-screen number is built from the country code and the local part, not from the
        // full phone string.
        String uiNumber = FormatUtils.getUIPhoneNumber(countryCode, phoneNumber);
        ((TextView) fragmentView.findViewById(R.id.phone_number)).setText(uiNumber);
        passwordField.requestFocus();
    }

    private HttpResponseListener createAuthResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jo) throws JSONException {
                JSON json = new JSON(jo);
                // The "error" entry is read as a string and wrapped as JSON again; a null message
                // inside it counts as success, and the whole reply goes to authenticate.
                JSON error = new JSON(json.getString("error"));
                String errorMessage = error.getString("message");
                if (errorMessage == null) {
                    getContext().authenticate(json);
                } else {
                    Garnetix.showToast(error.getString("message"));
                }
            }

            @Override
            public void onError(String s, int errorCode) {
                // Falls back to a generic authorization error text when the server gave no
                // message.
                Garnetix.showToast(s == null ? getString(R.string.error_autorization) : s);
            }
        };
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.remind_password:
                showRemindFragment();
                break;
            default:
                break;
        }

    }

    private void signIn() {
        executeLoginQuery();
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix.hideKeyboard(getContext());
    }


    private void showRemindFragment() {
        Bundle args = new Bundle();
        // substring(1) drops the first character of the stored phone, so the recovery screens
        // receive a shorter phone string than the login request uses.
        args.putString("phone", login.substring(1));
        args.putString("country_code", getArguments().getString("country_code"));
        args.putString("phone_number_without_code", getArguments().getString("phone_number_without_code"));
        getContext().setFragmentWithoutTransition(new ConfirmMessageFragment(), args, true);
    }

    private void executeLoginQuery() {
        // The request uses only the digits of the phone; the password text is sent exactly as
        // typed, with no length check at this step.
        String phone = FormatUtils.getDigitPhone(login);
        new OkHttpQuery(Queries.authorization(), getContext(), createAuthResponse(), POST.authParams(phone, passwordField.getText().toString()), Garnetix.getStr(R.string.logging_in)).execute();
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

}
