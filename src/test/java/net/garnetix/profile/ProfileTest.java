/*
 * Robolectric tests of the profile screen. Each test signs a user in, opens the profile from the
 * drawer's user row, drives its dialogs and buttons, then checks the screen, Preferences and,
 * through a fresh login request, what the server stored. open sets the shared field main, and top,
 * dialog and pickAvatar all read it, so every test calls open first. setUp resets the test
 * backend, so the name, e-mail and password changes made by one test do not reach the next.
 * pickAvatar answers the image picker and then the crop request by hand, because neither activity
 * runs in the test.
 */
package net.garnetix.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.ChangeStartOfWeekFragment;
import net.garnetix.fragment.login.ProfileSettingsFragment;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.web.customtabs.WebviewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.login.LoginSteps.post;
import static net.garnetix.login.LoginSteps.shows;
import static net.garnetix.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: the profile, opened from the drawer's user row.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The signed-in user's name as the drawer and profile show it; avatarAfterRefusedName expects
     * it unchanged at the end.
     */
    private static final String KATYA = "Екатерина Соколова";

    /**
     * Set by open; null until a test calls it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Resets the backend's stored users, because several tests change a password, name or
        // e-mail on the server.
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        // Lets pending backend answers finish before the next test resets the backend.
        TestBackend.awaitAnswers();
    }

    @Test
    public void showsTheUserAndSavesNameAndEmail() throws Exception {
        open("79161234567", "secret1", KATYA);
        // The stored number "79161234567" is shown formatted as "+7 916 123-45-67".
        assertTrue(shows(main.findViewById(R.id.phone), "+7 916 123-45-67"));
        assertTrue(shows(main.findViewById(R.id.email), "katya@example.com"));
        // Without an avatar, the short name shows the initials of the name's two words.
        assertTrue(shows(main.findViewById(R.id.short_name), "ЕС"));

        Dialog dialog = dialog("EditProfileDialog", R.id.edit_name_phone);
        type(dialog.getWindow().getDecorView(), R.id.article_field, "Екатерина Иванова");
        type(dialog.getWindow().getDecorView(), R.id.email_field, "kate@example.com");
        dialog.findViewById(R.id.ok_button).performClick();
        // Waits on the saved e-mail, which changes only once the save has been answered, before
        // reading the toast.
        TestBackend.await(() -> "kate@example.com".equals(Preferences.getInstance().getUserEmail()));

        assertEquals(Garnetix.getStr(R.string.hint_email_confirmation), ShadowToast.getTextOfLatestToast());
        TestBackend.await(() -> shows(main.findViewById(R.id.navigation_list), "Екатерина Иванова"));
        // Logs in again over HTTP to read the user as the server keeps it, not as Preferences
        // caches it.
        JSONObject user = post("user/login/", "number", "79161234567", "password", "secret1").getJSONObject("data");
        assertEquals("Екатерина Иванова", user.getString("name"));
        assertEquals("kate@example.com", user.getJSONObject("email").getString("value"));
    }

    @Test
    public void changesThePassword() {
        open("79161234567", "secret1", KATYA);
        Dialog dialog = dialog("ChangePasswordDialog", R.id.change_password);
        type(dialog.getWindow().getDecorView(), R.id.new_password_field, "newpass1");
        type(dialog.getWindow().getDecorView(), R.id.repeat_password_field, "newpass2");
        dialog.findViewById(R.id.ok_button).performClick();
        // A repeat that differs from the new password puts an error on the repeat field, and
        // nothing is saved.
        assertEquals(Garnetix.getStr(R.string.error_password_not_equals),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.repeat_password_field)).getError()));

        type(dialog.getWindow().getDecorView(), R.id.repeat_password_field, "newpass1");
        dialog.findViewById(R.id.ok_button).performClick();
        TestBackend.await(() -> Garnetix.getStr(R.string.successful_password).equals(ShadowToast.getTextOfLatestToast()));
        // The new password now logs the same user in, whose id is 1.
        assertEquals(1, post("user/login/", "number", "79161234567", "password", "newpass1").optJSONObject("data").optInt("id"));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        open("79161234567", "secret1", KATYA);
        pickAvatar();
        TestBackend.await(() -> Preferences.getInstance().getUser().getIcon() != null);

        // The server's link for the uploaded icon ends in file/u/1 and must equal the one in
        // Preferences.
        assertTrue(Preferences.getInstance().getUser().getIcon().endsWith("file/u/1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.icon).getVisibility());
        // Once an icon is set, the picture shows and the initials are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.short_name).getVisibility());
        JSONObject user = post("user/login/", "number", "79161234567", "password", "secret1").getJSONObject("data");
        assertEquals(Preferences.getInstance().getUser().getIcon(), user.getJSONObject("icon").getString("link"));
    }

    /**
     * J13 rule: a name the server refuses is not sent again with a new avatar, which then saves.
     */
    @Test
    public void avatarAfterRefusedName() throws Exception {
        open("79161234567", "secret1", KATYA);
        Dialog dialog = dialog("EditProfileDialog", R.id.edit_name_phone);
        // A name of only spaces is sent, and the server refuses it with the toast awaited next.
        type(dialog.getWindow().getDecorView(), R.id.article_field, "  ");
        dialog.findViewById(R.id.ok_button).performClick();
        TestBackend.await(() -> "Имя не может быть пустым".equals(ShadowToast.getTextOfLatestToast()));
        pickAvatar();
        TestBackend.await(() -> Preferences.getInstance().getUser().getIcon() != null);
        // The later avatar save kept the last accepted name and did not send the refused one
        // again.
        assertEquals(KATYA, Preferences.getInstance().getUserName());
    }

    @Test
    public void linkedAccountsStartOfWeekAndLogOut() {
        open("79161234567", "secret1", KATYA);
        // The token is kept before logging out so the old session can be checked on the server.
        String token = Preferences.getInstance().getToken();
        main.findViewById(R.id.btnSocials).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The linked-accounts page opens in the in-app web view with the session token in its
        // query.
        assertTrue(page.getStringExtra(WebviewActivity.ARGUMENT_URL).contains("view/profile?token=" + token + "&"));

        main.findViewById(R.id.change_calendar).performClick();
        // The start-of-week screen replaces the profile in the container.
        TestBackend.await(() -> top() instanceof ChangeStartOfWeekFragment);
        main.findViewById(R.id.cb_menu_sunday).performClick();
        main.findViewById(R.id.tv_ready).performClick();
        TestBackend.await(() -> top() instanceof ProfileSettingsFragment);
        // Choosing Sunday and confirming returns to the profile, with 2 stored as the start day.
        assertEquals(2, Preferences.getInstance().getCurrentStartDayOfWeek());

        main.findViewById(R.id.logout_button).performClick();
        // Logging out removes the user's name from the drawer.
        TestBackend.await(() -> !shows(main.findViewById(R.id.navigation_list), KATYA));
        assertFalse(Preferences.getInstance().isUserAuthenticated());
        // After logout the server answers the old token's session check with code 666.
        assertEquals(666, post("user/session/", "token", token).optInt("code"));
    }

    /**
     * Issue 8's two slips, for a user without an e-mail: a name-only edit sends no e-mail, and an
     * added e-mail shows at once.
     */
    @Test
    public void userWithoutEmail() {
        open("79031112233", "qwerty7", "Дмитрий Орлов");
        // This user has no e-mail, so the e-mail row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.email).getVisibility());

        Dialog dialog = dialog("EditProfileDialog", R.id.edit_name_phone);
        type(dialog.getWindow().getDecorView(), R.id.article_field, "Дмитрий Орлов-Соколов");
        dialog.findViewById(R.id.ok_button).performClick();
        TestBackend.await(() -> "Дмитрий Орлов-Соколов".equals(Preferences.getInstance().getUserName()));
        // A name-only edit shows no e-mail-confirmation toast and leaves the e-mail null.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Preferences.getInstance().getUserEmail());

        dialog = dialog("EditProfileDialog", R.id.edit_name_phone);
        type(dialog.getWindow().getDecorView(), R.id.email_field, "dima@example.com");
        dialog.findViewById(R.id.ok_button).performClick();
        TestBackend.await(() -> "dima@example.com".equals(Preferences.getInstance().getUserEmail()));
        // The added e-mail shows on the profile as soon as it is saved.
        assertTrue(shows(main.findViewById(R.id.email), "dima@example.com"));
    }

    /**
     * Signs in, starts the main screen and taps the drawer's user row.
     */
    private void open(String number, String password, String name) {
        MainScreen.signIn(number, password);
        main = MainScreen.start();
        RecyclerView drawer = MainScreen.drawer(main);
        // Waits for the drawer to show the user's name, then taps position 0, the user row.
        TestBackend.await(() -> shows(drawer, name));
        drawer.getLayoutManager().findViewByPosition(0).performClick();
        // The name view is checked too, since the fragment can be on top before its views exist.
        TestBackend.await(() -> top() instanceof ProfileSettingsFragment && main.findViewById(R.id.name) != null);
        assertTrue(shows(main.findViewById(R.id.name), name));
    }

    /**
     * Taps the avatar with the storage permission granted, picks a picture and crops it: the crop
     * activity writes the square picture where it was asked to, then answers.
     */
    private void pickAvatar() throws Exception {
        // The permission is granted first so the tap on the avatar goes straight to the picker.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.change_logo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the picker with a content URI, which makes the app start the crop request read
        // next.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The square 64 by 64 PNG must exist at the requested path before the crop result is
        // delivered, because the upload reads that file.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private Fragment top() {
        // The fragment currently shown in the main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The dialog that the button opens, its own buttons in the app's colour.
     */
    private Dialog dialog(String tag, int button) {
        main.findViewById(button).performClick();
        // Profile dialogs are shown through the top fragment's child manager and found by tag; the
        // wait covers the time before the show has been carried out.
        TestBackend.await(() -> top().getChildFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) top().getChildFragmentManager().findFragmentByTag(tag)).getDialog();
        // Checks that the dialog's OK button uses the app's primary colour before returning the
        // dialog.
        assertEquals(Garnetix.getClr(R.color.color_primary), ((Button) dialog.findViewById(R.id.ok_button)).getCurrentTextColor());
        return dialog;
    }
}
