/*
 * Robolectric tests of the chat settings screen, reached from the second row of the dialog list
 * or, in a single-company app, from the company's chat. Each test starts from a fresh store with a
 * signed-in user, drives the activity by taps and Back presses, and uses TestBackend.await to wait
 * until views or server state match. Results are checked both on screen and by reading the server
 * directly through MainScreen.call. openSettingsFromDialogs is the shared path: it starts the
 * activity, opens the messages item, opens the chat and then its settings.
 */
package net.garnetix.chat;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static net.garnetix.chat.MainScreen.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogSettingsTest {

    @Before
    public void setUp() {
        // Each test begins with a reset store and a fresh session, so dialog 601 and its notify
        // flag are at their seeded state, which the first test finds switched on.
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        // Lets pending backend answers finish before the next test resets the store.
        TestBackend.awaitAnswers();
    }

    private static void openSettings(MainActivity activity) {
        activity.getToolbar().findViewById(R.id.chat_toolbar).performClick();
        // The wait needs the name view both to exist and to be shown, so callers can read the
        // settings fields right after it returns.
        TestBackend.await(() -> activity.findViewById(R.id.chat_name) != null && activity.findViewById(R.id.chat_name).isShown());
    }

    private static boolean inDialog(int dialog) {
        JSON answer = MainScreen.call("chat/dialog/get", MainScreen.TOKEN, "dialog", String.valueOf(dialog));
        // Gives false once the server returns no data object for the dialog to this token, which
        // is how the leave tests see that leaving reached the server.
        return answer.getJSONObject("data") != null;
    }

    private static MainActivity openSettingsFromDialogs() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.MESSAGES);
        // Row 1 of the two-row list is dialog 601, the id the tests later query on the server.
        MainScreen.click(MainScreen.list(activity, R.id.dialogs, 2), 1);
        // Waiting for exactly three messages makes sure the chat has loaded before its toolbar is
        // tapped.
        MainScreen.list(activity, R.id.messageList, 3);
        openSettings(activity);
        return activity;
    }

    /**
     * J34: the chat's settings switch its notifications and leave the dialog, which the dialog
     * list then drops.
     */
    @Test
    public void notificationsAndLeave() {
        MainActivity activity = openSettingsFromDialogs();
        assertEquals("DM Studio", ((TextView) activity.findViewById(R.id.chat_name)).getText().toString());
        assertEquals(string(R.string.chat_with_beauty_shop), ((TextView) activity.findViewById(R.id.participants_count)).getText().toString());

        SwitchCompat notifications = activity.findViewById(R.id.notification_switch);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        // The wait ends only when the server reports is_notify false, so the check that follows
        // sees the switch after the round trip, not just its local toggle.
        TestBackend.await(() -> !MainScreen.call("chat/dialog/get", MainScreen.TOKEN, "dialog", "601")
                .getJSONObject("data").getJSONObject("dialog").getBoolean("is_notify"));
        assertFalse(notifications.isChecked());

        activity.findViewById(R.id.exit).performClick();
        // Leaving asks for confirmation in a child dialog of the settings fragment; confirm waits
        // for it and taps its yes button.
        MainScreen.confirm(activity.findFragment("DialogSettingsFragment"));
        TestBackend.await(() -> !inDialog(601));
        // After leaving, the list holds one row, so its empty layout stays hidden.
        MainScreen.list(activity, R.id.dialogs, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    /**
     * J34 rule: two quick taps on the notifications switch send two changes, and the switch then
     * shows what the server holds.
     */
    @Test
    public void notificationsTappedTwice() throws InterruptedException {
        MainActivity activity = openSettingsFromDialogs();
        SwitchCompat notifications = activity.findViewById(R.id.notification_switch);
        notifications.performClick();
        notifications.performClick();
        // Twenty rounds of 50 ms of real time, each followed by running what the main looper has
        // due, give both network answers about a second to arrive and reach the switch.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            MainScreen.pass(0);
        }
        // Exactly two requests containing dialog/notify show that neither tap was dropped or
        // merged; two toggles from on end at on, on screen and on the server.
        assertEquals(2, TestBackend.server().requests().stream().filter(request -> request.contains("dialog/notify")).count());
        assertTrue(notifications.isChecked());
        assertTrue(MainScreen.call("chat/dialog/get", MainScreen.TOKEN, "dialog", "601")
                .getJSONObject("data").getJSONObject("dialog").getBoolean("is_notify"));
    }

    /**
     * J34: the settings open the dialog's company; Back returns to the settings, then to the chat
     * as it was, then to the dialog list.
     */
    @Test
    public void openCompany() {
        MainActivity activity = openSettingsFromDialogs();
        activity.findViewById(R.id.beauty_shop_button).performClick();
        TestBackend.await(() -> activity.findViewById(R.id.company_layout) != null && activity.findViewById(R.id.company_layout).isShown());
        // The company screen takes the dialog's name as its title.
        assertEquals("DM Studio", activity.getSupportActionBar().getTitle().toString());

        activity.onBackPressed();
        TestBackend.await(() -> activity.findViewById(R.id.chat_name) != null && activity.findViewById(R.id.chat_name).isShown());
        activity.onBackPressed();
        TestBackend.await(() -> activity.findViewById(R.id.messageList) != null && activity.findViewById(R.id.messageList).isShown()
                && activity.getToolbar().findViewById(R.id.title_action) != null);
        // Two Back presses return from the company to the settings and then to the chat, which
        // comes back with its three messages and its toolbar title.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.messageList)).getAdapter().getItemCount());
        assertEquals("DM Studio", ((TextView) activity.getToolbar().findViewById(R.id.title_action)).getText().toString());
        activity.onBackPressed();
        TestBackend.await(() -> activity.findViewById(R.id.dialogs) != null && activity.findViewById(R.id.dialogs).isShown());
    }

    /**
     * J34 rule: a single-company app opens its chat at the activity level, and leaving it there
     * works as well.
     */
    @Test
    public void leaveChatAtActivityLevel() {
        // With the backend limited by serveOnly(1), the activity reports isSingle and shows a
        // company page instead of the catalog, which the wait below checks before the messages
        // item is opened.
        TestBackend.server().serveOnly(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> activity.isSingle() && activity.findViewById(R.id.company_layout) != null);
        MainScreen.openDrawerItem(activity, DrawerActivity.MESSAGES);
        MainScreen.list(activity, R.id.messageList, 3);
        openSettings(activity);
        activity.findViewById(R.id.exit).performClick();
        MainScreen.confirm(activity.findFragment("DialogSettingsFragment"));
        TestBackend.await(() -> !inDialog(601));
        // Leaving from this level must leave the activity running.
        assertFalse(activity.isFinishing());
    }
}
