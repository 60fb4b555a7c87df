/*
 * Drives registration of a new number through LoginActivity and the test backend: the phone step
 * lands on the registration form, the SMS consent dialog is accepted, and the code or captcha the
 * backend recorded is read back and typed in. fillForm, sendSms and smsDialog hold the shared
 * steps, and error reads a TextInputLayout's error text. One test checks that a bad form is
 * refused before any SMS dialog appears. Another forces a captcha by spending the number's codes
 * first, and one follows the agreement link.
 */
package net.garnetix.login;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.data.Api;
import net.garnetix.fragment.login.CaptchaFragment;
import net.garnetix.fragment.login.ConfirmPhoneFragment;
import net.garnetix.fragment.login.RegistrationFragment;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.login.LoginSteps.enterPhone;
import static net.garnetix.login.LoginSteps.post;
import static net.garnetix.login.LoginSteps.top;
import static net.garnetix.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10: register a new number with an SMS code, with a captcha when the server asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Full number with country code 7; the phone step gets it without the leading digit, as
     * 9250000001.
     */
    private static final String NUMBER = "79250000001";

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    @Test
    public void registerWithSmsCode() {
        LoginActivity login = fillForm("anna@example.com", "pass123");
        login.findViewById(R.id.registration_button).performClick();
        // The code is only requested once the consent dialog's button is clicked.
        sendSms(login);
        TestBackend.await(() -> top(login) instanceof ConfirmPhoneFragment);

        // A code the backend rejects comes first, so the error toast is seen before the right code
        // is typed.
        type(login, R.id.code_text, "0000");
        login.findViewById(R.id.finish_registration_button).performClick();
        // The code is checked by the backend, so the toast is awaited rather than asserted at
        // once.
        TestBackend.await(() -> "Неправильный код".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.code_text, TestBackend.server().lastSmsCode(NUMBER));
        login.findViewById(R.id.finish_registration_button).performClick();
        TestBackend.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertTrue(Preferences.getInstance().isUserAuthenticated());
        assertEquals("Анна Петрова", Preferences.getInstance().getUserName());
        assertEquals("anna@example.com", Preferences.getInstance().getUserEmail());
        // Signing in with the form's password as a separate client confirms the account was
        // created under this number.
        assertEquals(NUMBER, post("user/login/", "number", NUMBER, "password", "pass123")
                .optJSONObject("data").optString("number"));
    }

    @Test
    public void formIsCheckedBeforeTheSms() {
        LoginActivity login = fillForm("anna@", "pass1");
        login.findViewById(R.id.registration_button).performClick();
        // Both fields are bad here ("anna@" and a 5-character password), but at this point only
        // the email error is asserted.
        assertEquals(Garnetix.getStr(R.string.error_incorrect_email_input), error(login, R.id.email_field));

        // An empty email passes the check, which lets the password error come up next.
        type(login, R.id.email_field, "");
        login.findViewById(R.id.registration_button).performClick();
        assertEquals("Минимальная длина 6 символов", error(login, R.id.password_field));
        // Pending main-looper work is run so that a dialog posted by the click would already be
        // attached when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(smsDialog(login));
    }

    @Test
    public void captchaWhenTheServerAsks() {
        // Two codes in the last hour: the next request gets a captcha instead.
        post("check/number/", "type", "registration", "number", NUMBER);
        post("check/number/", "type", "registration", "number", NUMBER);
        // Empty email is allowed, as formIsCheckedBeforeTheSms shows.
        LoginActivity login = fillForm("", "pass123");
        login.findViewById(R.id.registration_button).performClick();
        sendSms(login);
        TestBackend.await(() -> top(login) instanceof CaptchaFragment);
        // The captcha image address from the fragment's arguments is what the backend is asked
        // about for the matching text.
        String image = top(login).getArguments().getString("url");

        type(login, R.id.captcha_text, "wrong");
        login.findViewById(R.id.btn_continue).performClick();
        TestBackend.await(() -> "Неверный текст с картинки".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.captcha_text, TestBackend.server().captchaText(image));
        login.findViewById(R.id.btn_continue).performClick();
        TestBackend.await(() -> top(login) instanceof ConfirmPhoneFragment);

        // The name passed on is the first and last name from fillForm, joined by a space.
        assertEquals("Анна Петрова", top(login).getArguments().getString("name"));
        assertFalse(TestBackend.server().lastSmsCode(NUMBER).isEmpty());
    }

    /**
     * J10: the agreement under the form opens the terms of use.
     */
    @Test
    public void agreementOpensTheTerms() {
        LoginActivity login = enterPhone(NUMBER.substring(1));
        TestBackend.await(() -> top(login) instanceof RegistrationFragment);
        login.findViewById(R.id.agreement_text).performClick();
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Api.INSTANCE.getMain() + "pages/terms_of_use", terms.getDataString());
    }

    /**
     * Phone step with a new number, then the registration form filled in.
     */
    private static LoginActivity fillForm(String email, String password) {
        LoginActivity login = enterPhone(NUMBER.substring(1));
        TestBackend.await(() -> top(login) instanceof RegistrationFragment);
        type(login, R.id.name_field, "Анна");
        type(login, R.id.last_name_field, "Петрова");
        type(login, R.id.email_field, email);
        type(login, R.id.password_field, password);
        return login;
    }

    /**
     * Looks the dialog up by tag in the top fragment's child manager; null while it isn't shown.
     */
    private static DialogFragment smsDialog(LoginActivity login) {
        return (DialogFragment) top(login).getChildFragmentManager().findFragmentByTag("SmsAcceptDialog");
    }

    private static void sendSms(LoginActivity login) {
        TestBackend.await(() -> smsDialog(login) != null);
        Button send = smsDialog(login).getDialog().findViewById(R.id.install_button);
        // The send button must carry the primary color before it is clicked.
        assertEquals(Garnetix.getClr(R.color.color_primary), send.getCurrentTextColor());
        send.performClick();
    }

    /**
     * Answers null when the field has no error, otherwise the error's text.
     */
    private static String error(LoginActivity login, int field) {
        CharSequence error = ((TextInputLayout) login.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }
}
