/*
 * Covers phone sign-in in LoginActivity against the test backend: a right password, a wrong one,
 * an unknown number, and how the phone field follows the country list. paste drives the field
 * through the clipboard and its paste menu item, as a user paste would. phoneScreen opens the
 * phone step and waits on the backend's request log rather than on views, since the case it serves
 * may leave the spinner empty. Countries stored by one visit are what a later visit falls back on,
 * so that test calls phoneScreen three times within one backend state.
 */
package net.garnetix.login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.login.RegistrationFragment;
import net.garnetix.preferences.Preferences;
import net.garnetix.server.StoreRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.login.LoginSteps.enterPhone;
import static net.garnetix.login.LoginSteps.shows;
import static net.garnetix.login.LoginSteps.top;
import static net.garnetix.login.LoginSteps.type;
import static net.garnetix.login.LoginSteps.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: sign in with phone and password, and the answers that keep the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    @Test
    public void signInWithPhoneAndPassword() {
        LoginActivity login = enterPhone("9161234567");
        TestBackend.await(() -> login.findViewById(R.id.password) != null);
        // The 10 typed digits come back formatted with the +7 code, spaces and dashes.
        assertTrue(shows(login.findViewById(R.id.phone_number), "+7 916 123-45-67"));
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        // A started activity is the sign that sign-in finished; the preferences are checked only
        // after it.
        TestBackend.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertTrue(Preferences.getInstance().isUserAuthenticated());
        Intent next = shadowOf(login).getNextStartedActivity();
        // The intent LoginActivity started builds the main screen, whose drawer must show the
        // signed-in user's name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shows(main.findViewById(R.id.navigation_list), "Екатерина Соколова"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity login = enterPhone("9161234567");
        TestBackend.await(() -> login.findViewById(R.id.password) != null);
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.sign_in_button).performClick();
        // Waits for any toast, then checks it carries the server's wording.
        TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Неверный номер телефона или пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getInstance().isUserAuthenticated());
        assertFalse(login.isFinishing());
    }

    /**
     * The phone field: continue waits for the country's length, a pasted number picks its
     * country by the longest code (a leading 8 read as 7), and a paste without digits changes
     * nothing.
     */
    @Test
    public void phoneFieldFollowsTheCountry() {
        LoginActivity login = welcome();
        login.findViewById(R.id.btn_phone).performClick();
        // Both countries must be loaded: position 0 is the +7 country and position 1 the +375 one,
        // as the asserts below rely on.
        TestBackend.await(() -> login.findViewById(R.id.login) != null
                && ((Spinner) login.findViewById(R.id.country_names)).getCount() == 2);
        EditText field = login.findViewById(R.id.login);
        View next = login.findViewById(R.id.btn_continue);
        // Nine digits are one short of the ten the +7 country takes, so continue stays off.
        type(login, R.id.login, "916123456");
        assertFalse(next.isEnabled());

        // The +375 code wins over shorter prefixes; its nine remaining digits, 291234567, make a
        // full number there, so continue turns on.
        paste(field, "+375 (29) 123-45-67");
        assertEquals("291234567", field.getText().toString());
        assertEquals(1, ((Spinner) login.findViewById(R.id.country_names)).getSelectedItemPosition());
        assertTrue(next.isEnabled());
        // Leading 8 is read as 7, leaving 916123456: back on position 0 and again one digit short.
        paste(field, "8 916 123-45-6");
        assertEquals("916123456", field.getText().toString());
        assertEquals(0, ((Spinner) login.findViewById(R.id.country_names)).getSelectedItemPosition());
        assertFalse(next.isEnabled());
        paste(field, "phone");
        assertEquals("916123456", field.getText().toString());
    }

    /**
     * The server's country list comes back empty: the countries stored on the visit before stay
     * to choose from; on the visit after, with none stored either, continue takes a tap, the field
     * takes typing and continue is then off.
     */
    @Test
    public void phoneFieldWhenTheServerHasNoCountries() throws InterruptedException {
        phoneScreen();
        // Stored between the first and second visits, so the first visit still saw the full list
        // and stored it.
        StoreRows.db().add("countries", new JsonArray());
        LoginActivity login = phoneScreen();
        ((Spinner) login.findViewById(R.id.country_names)).setSelection(1);
        MainScreen.pass(0);
        paste(login.findViewById(R.id.login), "+375 (29) 123-45-67");
        assertEquals("291234567", ((EditText) login.findViewById(R.id.login)).getText().toString());
        assertTrue(login.findViewById(R.id.btn_continue).isEnabled());

        LoginActivity none = phoneScreen();
        // Continue is tapped with an empty field on the visit with no countries at all; the test
        // expects no failure from it.
        none.findViewById(R.id.btn_continue).performClick();
        type(none, R.id.login, "9161234567");
        assertFalse(none.findViewById(R.id.btn_continue).isEnabled());
    }

    @Test
    public void unknownNumberLeadsToRegistration() {
        LoginActivity login = enterPhone("9250000001");
        TestBackend.await(() -> top(login) instanceof RegistrationFragment);

        assertEquals("Номер не зарегистрирован", ShadowToast.getTextOfLatestToast());
        assertEquals("+79250000001", top(login).getArguments().getString("phone"));
    }

    /**
     * Welcome → phone button, once the phone field has the server's answer to its country list.
     */
    private static LoginActivity phoneScreen() throws InterruptedException {
        // Requests already logged are skipped, so only this visit's country request ends the wait.
        int asked = TestBackend.server().requests().size();
        LoginActivity login = welcome();
        login.findViewById(R.id.btn_phone).performClick();
        TestBackend.await(() -> TestBackend.server().requests().stream().skip(asked).anyMatch(request -> request.contains("country/list")));
        // The await proves only that the request reached the backend; the pause and pass(0) after
        // it are what leave time for the answer.
        Thread.sleep(500);
        MainScreen.pass(0);
        return login;
    }

    private static void paste(EditText field, String text) {
        ClipboardManager clipboard = (ClipboardManager) field.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("phone", text));
        field.onTextContextMenuItem(android.R.id.paste);
    }
}
