package net.garnetix.shell;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.adapter.DrawerAdapter;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.DashboardWrapper;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static net.garnetix.activity.DrawerActivity.BALANCE;
import static net.garnetix.activity.DrawerActivity.BONUSES;
import static net.garnetix.activity.DrawerActivity.CATALOG;
import static net.garnetix.activity.DrawerActivity.ENTRIES;
import static net.garnetix.activity.DrawerActivity.LANG;
import static net.garnetix.activity.DrawerActivity.MESSAGES;
import static net.garnetix.activity.DrawerActivity.SHARE;
import static net.garnetix.activity.DrawerActivity.USER;
import static net.garnetix.chat.MainScreen.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and its drawer (J2), sharing the app (J3), the language (J4) and the way to the
 * Garnetix app (J8).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J2: a signed-in user's drawer in multi-company mode with the counts of entries and unread
     * messages and the bonus and balance amounts; the user row opens the profile, whose log-out
     * ends the session and leaves the signed-out drawer, whose user row leads to sign-in.
     */
    @Test
    public void drawerOfSignedInUserAndLogOut() {
        MainScreen.signIn("79161234567", "secret1");
        MainActivity activity = MainScreen.start();
        String rouble = Currency.getInstance("RUB").getSymbol();
        TestBackend.await(() -> text(activity, BALANCE, R.id.tv_amount).equals("1500 " + rouble)
                && text(activity, BONUSES, R.id.tv_amount).equals("470 " + rouble)
                && text(activity, MESSAGES, R.id.badge_id).equals("1"));
        assertEquals(Arrays.asList("Екатерина Соколова", string(R.string.catalog), string(R.string.discounts),
                string(R.string.my_entries), string(R.string.dialogs_title), string(R.string.bonuses_title),
                string(R.string.balance_title), string(R.string.discounts_title), string(R.string.app_share),
                activity.getString(R.string.language)), items(activity));
        assertEquals("1", text(activity, ENTRIES, R.id.badge_id));
        assertEquals(string(R.string.app_version, "3.12"), ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertTrue(screen(activity) instanceof DashboardWrapper);

        String token = Preferences.getInstance().getToken();
        MainScreen.openDrawerItem(activity, USER);
        TestBackend.await(() -> activity.findViewById(R.id.logout_button) != null && activity.findViewById(R.id.logout_button).isShown());
        activity.findViewById(R.id.logout_button).performClick();
        TestBackend.await(() -> items(activity).get(0).equals(string(R.string.login)));
        assertEquals(Arrays.asList(string(R.string.login), string(R.string.catalog), string(R.string.discounts),
                string(R.string.my_entries), string(R.string.app_share), activity.getString(R.string.language)), items(activity));
        assertEquals(666, (int) MainScreen.call("chat/message/get", token, "id", "803").getJSONObject("error").getInt("code"));
        assertFalse(Preferences.getInstance().isUserAuthenticated());

        MainScreen.openDrawerItem(activity, USER);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }

    /**
     * J2: an app the server gives one company opens on that company's page; the drawer offers it and
     * booking, and its messages go straight to the chat with that company.
     */
    @Test
    public void singleCompanyMode() {
        MainScreen.signIn("79161234567", "secret1");
        TestBackend.server().serveOnly(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> activity.isSingle() && activity.findViewById(R.id.company_layout) != null
                && activity.findViewById(R.id.company_layout).getVisibility() == View.VISIBLE);
        assertEquals("DM Studio", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(string(R.string.about_company), string(R.string.book)), items(activity).subList(1, 3));

        MainScreen.openDrawerItem(activity, MESSAGES);
        RecyclerView messages = MainScreen.list(activity, R.id.messageList, 3);
        assertTrue(screen(activity) instanceof ChatWrapper);
        assertEquals("Конечно! Выберите удобное время в приложении.", MainScreen.text(MainScreen.row(messages, 2), R.id.message_text));
    }

    /**
     * J2 rule: in multi-company mode, a company page once seen does not turn the catalog and the
     * messages into that company's page and chat.
     */
    @Test
    public void multiModeAfterCompanyPage() {
        MainScreen.signIn("79161234567", "secret1");
        MainActivity activity = MainScreen.start();
        MainScreen.openCompany(activity, "DM Studio");

        MainScreen.openDrawerItem(activity, MESSAGES);
        MainScreen.list(activity, R.id.dialogs, 2);
        assertTrue(screen(activity) instanceof DialogsWrapper);
        MainScreen.openDrawerItem(activity, CATALOG);
        MainScreen.catalog(activity);
        assertTrue(screen(activity) instanceof DashboardWrapper);
    }

    /**
     * J2 and J8: a user the server refuses (error 5) sees the access-denied screen with the drawer
     * locked; "Go to Garnetix" offers the store page while that app is missing and opens it once
     * it is installed.
     */
    @Test
    public void accessDeniedAndGoToGarnetix() {
        Preferences.getInstance().setUserData(new JSON("{\"id\":3,\"name\":\"Заблокированный клиент\","
                + "\"number\":\"79990000000\",\"token\":\"seed-token-blocked\"}"));
        Preferences.getInstance().setUserAuthentication(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> activity.findViewById(R.id.access_denied).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        assertFalse(activity.getDrawerFragment().isEnabled());

        activity.findViewById(R.id.go_to_garnetix).performClick();
        TestBackend.await(() -> activity.findFragment("GarnetixDialog") != null
                && ((DialogFragment) activity.findFragment("GarnetixDialog")).getDialog() != null);
        AlertDialog offer = (AlertDialog) ((DialogFragment) activity.findFragment("GarnetixDialog")).getDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ru.garnetix", store.getDataString());

        ComponentName garnetix = new ComponentName("ru.garnetix", "ru.garnetix.MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(garnetix);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(garnetix, launcher);
        activity.findViewById(R.id.go_to_garnetix).performClick();
        assertEquals(garnetix, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * J3: the drawer's share item offers the app's store link through the system chooser.
     */
    @Test
    public void shareTheApp() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(string(R.string.hint_share, "DM Studio", "https://play.google.com/store/apps/details?id=net.garnetix.dmstudio"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * J4: the language item offers Russian and English; picking English restarts the main screen
     * in English, and picking Russian there brings Russian back.
     */
    @Test
    public void languageRestartsTheApp() {
        MainActivity russian = MainScreen.start();
        assertEquals("Мои записи", text(russian, ENTRIES, R.id.main_text));
        MainActivity english = pickLanguage(russian, R.id.lang_en);
        assertEquals("en", Preferences.getInstance().getAppLang());
        assertEquals("My appointments", text(english, ENTRIES, R.id.main_text));
        assertEquals("Catalog", english.getSupportActionBar().getTitle().toString());

        MainActivity back = pickLanguage(english, R.id.lang_ru);
        assertEquals("ru", Preferences.getInstance().getAppLang());
        assertEquals("Мои записи", text(back, ENTRIES, R.id.main_text));
        assertEquals("Каталог", back.getSupportActionBar().getTitle().toString());
    }

    /**
     * Drawer → language → the radio button; answers the main screen the app restarts, once its
     * catalog shows.
     */
    private static MainActivity pickLanguage(MainActivity activity, int language) {
        MainScreen.openDrawerItem(activity, LANG);
        TestBackend.await(() -> activity.findViewById(language) != null);
        activity.findViewById(language).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        MainScreen.catalog(restarted);
        return restarted;
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The name of each drawer row, as the adapter binds it (the language row has only the label
     * of its layout, which the activity's resources give).
     */
    private static List<String> items(MainActivity activity) {
        RecyclerView drawer = MainScreen.drawer(activity);
        List<String> items = new ArrayList<>();
        for (int position = 0; position < drawer.getAdapter().getItemCount(); position++) {
            View row = MainScreen.row(drawer, position);
            items.add(row.findViewById(R.id.main_text) != null ? MainScreen.text(row, R.id.main_text) : rowLabel(row));
        }
        return items;
    }

    private static String text(MainActivity activity, int partition, int id) {
        RecyclerView drawer = MainScreen.drawer(activity);
        int position = ((DrawerAdapter) drawer.getAdapter()).getPositionById(partition);
        return position < 0 ? "" : MainScreen.text(MainScreen.row(drawer, position), id);
    }

    private static String rowLabel(View row) {
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView) return ((TextView) group.getChildAt(i)).getText().toString();
        return null;
    }
}
