/*
 * Collects a phone number, asks the server whether it is already registered, and sends the user to
 * either the password screen or the registration screen. The phone field's length listener enables
 * the continue button only for a valid length, so a check request goes out only after the field
 * reports a valid number. Both destinations receive the same three arguments: the full phone, the
 * selected country code and the number without that code. The toolbar is reset to a white title
 * bar on each resume. The keyboard is shown when the view is set up and hidden on pause.
 */
package net.garnetix.fragment.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;
import net.garnetix.view.PhoneField;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationFragment extends Fragment implements View.OnClickListener {


    /**
     * Phone input. The response callback reads it again, so the number shown when the server
     * answers is the one forwarded to the next screen.
     */
    private PhoneField login;
    private View fragmentView;

    private Button continueButton;

    @Override
    public void onResume() {
        super.onResume();
        setToolbar();
    }

    private void setToolbar() {
        // getContext is overridden at the bottom of this class to return the hosting
        // LoginActivity, which supplies the toolbar methods used here.
        getContext().showToolbar();
        Toolbar toolbar = getContext().getToolbar();
        toolbar.setTitle(R.string.phone);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login_auth, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here from the view kept during inflation, not in onCreateView, so
        // they exist before the listeners are attached.
        login = fragmentView.findViewById(R.id.phone_input);
        login.setLengthListener(createLengthListener());
        login.requestFocus();
        login.hideLabel(true);
        Garnetix.showKeyboard(getActivity());
        continueButton = fragmentView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
    }


    /**
     * The continue button's enabled state follows the field's own length validation, so no
     * separate check is made before sending.
     */
    private PhoneField.ValidationLengthListener createLengthListener() {
        return new PhoneField.ValidationLengthListener() {
            @Override
            public void onValidLength() {
                continueButton.setEnabled(true);
            }

            @Override
            public void onInvalidLength() {
                continueButton.setEnabled(false);
            }
        };
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                checkUser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix.hideKeyboard(getContext());
    }

    private void checkUser() {
        // Only the digits of the phone are sent as the check parameter, while the formatted phone
        // is passed on to the next screen in the bundle.
        new OkHttpQuery(Queries.userCheck(), getContext(), createCheckListener(), POST.checkParams(FormatUtils.getDigitPhone(login.getPhone())), Garnetix.getStr(R.string.phone_checking)).execute();
    }

    private HttpResponseListener createCheckListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jo) throws JSONException {
                JSON dataJ = new JSON(jo.getJSONObject("data"));
                String registration = dataJ.getString("registration");
                // A registration value of "0" means the number is unknown and leads to sign-up;
                // any other value leads to the password screen.
                if (registration.equals("0")) {
                    register();
                } else {
                    // The chosen country is saved to preferences only on the existing-user path,
                    // not when going to registration.
                    Preferences.getInstance().setCheckedCountry(login.getCheckedCountryCode());
                    Bundle args = new Bundle();
                    args.putString("phone", login.getPhone());
                    args.putString("country_code", login.getCheckedCountryCode());
                    args.putString("phone_number_without_code", login.getPhoneWithoutCode());
                    getContext().setFragmentWithoutTransition(new AuthorizationPasswordFragment(), args, true);
                }
            }

            @Override
            public void onError(String s, int errorCode) {
                // A not-found error also routes to registration, and the toast is shown for every
                // error, including this one.
                if (errorCode == OkHttpQuery.USER_NUMBER_NOT_FOUND) {
                    register();
                }
                Garnetix.showToast(s);
            }
        };
    }

    /**
     * Builds the same argument set as the password path, so the registration screen can format the
     * number the same way.
     */
    private void register() {
        Bundle bundle = new Bundle();
        bundle.putString("phone", login.getPhone());
        bundle.putString("country_code", login.getCheckedCountryCode());
        bundle.putString("phone_number_without_code", login.getPhoneWithoutCode());
        getContext().setFragmentWithoutTransition(new RegistrationFragment(), bundle, true);
    }


    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

}
