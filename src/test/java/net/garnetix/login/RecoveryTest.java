/*
 * Walks password recovery end to end in LoginActivity against the test backend: the phone step,
 * the remind link, sending a code, typing the SMS code the backend recorded, then the new password
 * form. Each step waits with TestBackend.await for the next view or fragment, since answers arrive
 * asynchronously. The new password's local checks are tried before a valid pair is saved. The
 * result is then checked in Preferences and by signing in with the new password as a separate
 * client.
 */
package net.garnetix.login;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.login.ChangePasswordFragment;
import net.garnetix.fragment.login.ConfirmRemindFragment;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11: recover the password with an SMS code.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    @Before
    public void setUp() {
        // Backend state is reset before each test so codes and passwords from an earlier test
        // don't carry over.
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    @Test
    public void recoverThePassword() {
        LoginActivity login = enterPhone("9161234567");
        TestBackend.await(() -> login.findViewById(R.id.remind_password) != null && login.findViewById(R.id.remind_password).isShown());
        login.findViewById(R.id.remind_password).performClick();
        TestBackend.await(() -> login.findViewById(R.id.btn_send_code) != null && login.findViewById(R.id.btn_send_code).isShown());
        login.findViewById(R.id.btn_send_code).performClick();
        TestBackend.await(() -> top(login) instanceof ConfirmRemindFragment);

        // The backend keys codes by the full number: the 10 local digits typed in enterPhone with
        // the country code 7 in front.
        type(login, R.id.code_text, TestBackend.server().lastSmsCode("79161234567"));
        login.findViewById(R.id.btn_continue).performClick();
        TestBackend.await(() -> top(login) instanceof ChangePasswordFragment);
        type(login, R.id.new_password, "short");
        login.findViewById(R.id.save_password).performClick();
        // No wait is needed here: the length check shows its toast during the click itself.
        assertEquals("Минимальная длина 6 символов", ShadowToast.getTextOfLatestToast());
        type(login, R.id.new_password, "newpass1");
        type(login, R.id.repeat_password, "newpass2");
        login.findViewById(R.id.save_password).performClick();
        assertEquals("Пароли не соответствуют", ShadowToast.getTextOfLatestToast());
        type(login, R.id.repeat_password, "newpass1");
        login.findViewById(R.id.save_password).performClick();
        TestBackend.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertTrue(Preferences.getInstance().isUserAuthenticated());
        assertEquals("Екатерина Соколова", Preferences.getInstance().getUserName());
        // Signing in over HTTP with the new password and getting account id 1 back shows the
        // backend stored the change.
        assertEquals(1, post("user/login/", "number", "79161234567", "password", "newpass1")
                .optJSONObject("data").optInt("id"));
    }
}
