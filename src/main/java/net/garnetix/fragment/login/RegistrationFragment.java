/*
 * Collects name, last name, optional email and password for a new account on a phone number taken
 * from the arguments. The button validates the fields, then shows SmsAcceptDialog; once it is
 * accepted, register asks PhoneChecker to send the code, and either a direct success or a solved
 * captcha leads to showConfirmFragment. That method passes every entered value, plus the country
 * code and local number from the arguments, to ConfirmPhoneFragment.
 */
package net.garnetix.fragment.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.data.Api;
import net.garnetix.dialog.CaptchaDialog;
import net.garnetix.dialog.SmsAcceptDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PhoneChecker;

public class RegistrationFragment extends ChildFragment implements View.OnClickListener, CaptchaFragment.CaptchaListener {

    private TextInputLayout nameField, lastNameField, emailField, passwordField;
    private CheckBox accept;
    private View fragmentView;
    private String phone;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.account_registration));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login_registration, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The phone is fixed for this screen; it is read once here and reused by register, the SMS
        // dialog and the confirmation bundle.
        phone = getArguments().getString("phone");

        nameField = fragmentView.findViewById(R.id.name_field);
        lastNameField = fragmentView.findViewById(R.id.last_name_field);
        emailField = fragmentView.findViewById(R.id.email_field);
        passwordField = fragmentView.findViewById(R.id.password_field);

        // Focus and the keyboard open on the first field; onPause hides the keyboard again.
        nameField.requestFocus();
        Garnetix.showKeyboard(getContext());

        fragmentView.findViewById(R.id.agreement_text).setOnClickListener(this);
        ((TextView) fragmentView.findViewById(R.id.agreement_text)).setText(Html.fromHtml(Garnetix.getStr(R.string.i_accept_conditions,
                Garnetix.getStr(R.color.theme_accent_2))));
        fragmentView.findViewById(R.id.registration_button).setOnClickListener(this);
    }

    private void register() {
        // showConfirmFragment is the success callback and this fragment is the captcha listener,
        // so both outcomes end in the same confirmation screen.
        new PhoneChecker(getContext(), getChildFragmentManager())
                .checkPhoneRegistration(phone, createName(),
                        passwordField.getEditText().getText().toString(), this::showConfirmFragment, this);
    }

    private boolean testEmail() {
        // Only called for non-empty input, because testInputData treats the email as optional.
        if (!FormatUtils.EMAIL_ADDRESS_PATTERN.matcher(emailField.getEditText().getText().toString()).matches()) {
            showError(Garnetix.getStr(R.string.error_incorrect_email_input), emailField);
            return false;
        }
        emailField.setErrorEnabled(false);
        return true;
    }

    private void showError(String s, TextInputLayout field) {
        field.setError(s);
        field.setErrorEnabled(true);
    }

    private void showDialog() {
        // Nothing is shown until every check passes, so the SMS dialog always sees valid input.
        if (!testInputData())
            return;

        SmsAcceptDialog smsAcceptDialog = new SmsAcceptDialog();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        smsAcceptDialog.setArguments(args);
        smsAcceptDialog.show(getChildFragmentManager(), "SmsAcceptDialog");
    }

    private boolean testInputData() {
        // Checks stop at the first failing field, so later fields keep whatever error state they
        // had before.
        if (!emailField.getEditText().getText().toString().isEmpty() && !testEmail()) return false;
        if (!testName()) return false;
        if (!testLastName()) return false;
        if (!testPassword()) return false;
        return true;
    }

    private boolean testName() {
        if (nameField.getEditText().getText().toString().isEmpty()) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), nameField);
            return false;
        }
        nameField.setErrorEnabled(false);
        return true;
    }

    private boolean testPassword() {
        if (passwordField.getEditText().getText().toString().isEmpty()) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), passwordField);
            return false;
        }
        // A five-character password such as "abc12" passes the empty check but fails here.
        if (passwordField.getEditText().getText().toString().length() < 6) {
            showError("Минимальная длина 6 символов", passwordField);
            return false;
        }
        passwordField.setErrorEnabled(false);
        return true;
    }

    private boolean testLastName() {
        if (lastNameField.getEditText().getText().toString().isEmpty()) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), lastNameField);
            return false;
        }

        lastNameField.setErrorEnabled(false);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes arrive here as results from the dialogs; resultCode and data are not
        // inspected.
        if (requestCode == CaptchaDialog.CAPTCHA_SUCCESS) {
            showConfirmFragment();
        }
        if (requestCode == SmsAcceptDialog.OK_RESULT) {
            register();
        }
    }

    private void showConfirmFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("name", createName());
        bundle.putString("email", emailField.getEditText().getText().toString());
        bundle.putString("password", passwordField.getEditText().getText().toString());

        // The country code and local number are forwarded unchanged from this fragment's
        // arguments.
        bundle.putString("country_code", getArguments().getString("country_code"));
        bundle.putString("phone_number_without_code", getArguments().getString("phone_number_without_code"));
        getContext().setFragment(new ConfirmPhoneFragment(), bundle, true);
    }

    private String createName() {
        // The last name is appended after a space when present, for example "Ann" and "Lee" give
        // "Ann Lee", and an empty last name gives "Ann".
        String name = "";
        name += nameField.getEditText().getText().toString();
        if (!lastNameField.getEditText().getText().toString().isEmpty())
            name += " " + lastNameField.getEditText().getText().toString();
        return name;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard opened in onActivityCreated when the screen leaves the foreground.
        Garnetix.hideKeyboard(getContext());
    }

    @Override
    public LoginActivity getContext() {
        // Assumes the host is a LoginActivity; any other host throws ClassCastException, and a
        // detached fragment gets null.
        return (LoginActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.registration_button)
            showDialog();
        // The agreement opens the terms of use in an outside app, as on the welcome screen.
        if (v.getId() == R.id.agreement_text)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.INSTANCE.getMain() + "pages/terms_of_use")));
    }

    @Override
    public void captchaSuccess() {
        showConfirmFragment();
    }

    @Override
    public void captchaFailure() {

    }
}
