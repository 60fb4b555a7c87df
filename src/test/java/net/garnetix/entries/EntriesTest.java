package net.garnetix.entries;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.GarnetixUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J26: the drawer's My entries shows the coming entry; its screen shows company, worker,
     * services, price, reminder and comment; cancelled there with its dialog, the screen closes and
     * the entry leaves the list. The past tab lists the past and cancelled entries (a cancelled one's
     * screen: no cancel, its price "from" for a floating service) and offers to clear the archive,
     * which empties it.
     */
    @Test
    public void myEntries() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.ENTRIES);
        RecyclerView future = tab(activity, "FutureEntries", 1);
        assertEquals("DM Studio", text(row(future, 0), R.id.beauty_shop_name));
        assertEquals("Маникюр", text(row(future, 0), R.id.services_text));

        MainScreen.click(future, 0);
        View entry = entryScreen(activity);
        assertEquals("Мария Иванова", text(entry, R.id.worker_name));
        assertEquals("Ногтевой сервис", text(entry, R.id.worker_category));
        assertEquals("1200 ₽", text(entry, R.id.service_cost));
        assertEquals("Френч", text(entry, R.id.comment_text));
        assertEquals(GarnetixUtils.getRemindLabelByValue(60), text(entry, R.id.notification_text));

        cancel(activity, entry);
        TestBackend.await(() -> future.getAdapter().getItemCount() == 0);
        assertNull(activity.findFragment("EntryFragment"));
        assertTrue(record(503).getBoolean("deleted"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView past = tab(activity, "PastEntries", 4);
        assertEquals(Garnetix.getStr(R.string.entry_canceled), text(row(past, 0), R.id.status));
        assertEquals("Барбершоп «Борода»", text(row(past, 2), R.id.beauty_shop_name));
        assertEquals(Garnetix.getStr(R.string.entry_visited), text(row(past, 2), R.id.status));

        MainScreen.click(past, 3);
        View cancelled = entryScreen(activity);
        assertEquals(Garnetix.getStr(R.string.from_ot) + " 3500 ₽", text(cancelled, R.id.service_cost));
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.cancel_text).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.cancel_button).getVisibility());
        activity.onBackPressed();
        RecyclerView archive = tab(activity, "PastEntries", 4);
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.archive_clear).isVisible());
        activity.getToolbar().getMenu().performIdentifierAction(R.id.archive_clear, 0);
        dialog(activity, "DeleteDialog").findViewById(R.id.turn_on_button).performClick();
        TestBackend.await(() -> archive.getAdapter().getItemCount() == 0);
        assertEquals(0, MainScreen.call("api/v1/user/records", MainScreen.TOKEN, "past", "1")
                .getJSONObject("data").getArray("records").size());
    }

    /**
     * Entry pushes while My entries is open: a newly booked entry joins the coming ones in time
     * order; one the salon cancelled moves to the past tab.
     */
    @Test
    public void entryPushes() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.ENTRIES);
        RecyclerView future = tab(activity, "FutureEntries", 1);

        MainScreen.push("{\"t\":\"ir\",\"r\":" + book() + "}", "Новая запись");
        TestBackend.await(() -> future.getAdapter().getItemCount() == 2);
        assertEquals("Барбершоп «Борода»", text(row(future, 0), R.id.beauty_shop_name));

        MainScreen.call("api/record/remove", MainScreen.TOKEN, "id", "503");
        MainScreen.push("{\"t\":\"dr\",\"r\":503}", "Запись отменена");
        TestBackend.await(() -> future.getAdapter().getItemCount() == 1);
        assertEquals("Барбершоп «Борода»", text(row(future, 0), R.id.beauty_shop_name));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("Маникюр", text(row(tab(activity, "PastEntries", 4), 0), R.id.services_text));
    }

    /**
     * An entry cancelled from its row's menu while an earlier one is pushed in above it: the
     * entry the dialog named is cancelled, the new one stays.
     */
    @Test
    public void cancelFromMenuWhileListChanges() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.ENTRIES);
        RecyclerView future = tab(activity, "FutureEntries", 1);
        MainScreen.tap(future, 0, R.id.menu);
        MainScreen.choose(R.string.cancel_entry);
        Dialog dialog = dialog(activity, "CancelEntryDialog");
        int booked = book();
        MainScreen.push("{\"t\":\"ir\",\"r\":" + booked + "}", "Новая запись");
        TestBackend.await(() -> future.getAdapter().getItemCount() == 2);

        dialog.findViewById(R.id.turn_on_button).performClick();
        TestBackend.await(() -> future.getAdapter().getItemCount() == 1);
        assertTrue(record(503).getBoolean("deleted"));
        assertFalse(record(booked).getBoolean("deleted"));
    }

    /**
     * An entry opened from its notification and cancelled there leaves the list by its id; the
     * other coming entry, the first row, stays.
     */
    @Test
    public void cancelEntryOpenedFromNotification() {
        book();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra", "{\"t\":\"ur\",\"r\":503}").putExtra("push", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        View entry = entryScreen(activity);
        assertEquals("Френч", text(entry, R.id.comment_text));

        cancel(activity, entry);
        RecyclerView future = tab(activity, "FutureEntries", 1);
        assertNull(activity.findFragment("EntryFragment"));
        assertEquals("Барбершоп «Борода»", text(row(future, 0), R.id.beauty_shop_name));
    }

    /**
     * A signed-out user who opens My entries is asked to sign in; the dialog's button opens the
     * sign-in screen.
     */
    @Test
    public void signedOutIsAskedToSignIn() {
        Preferences.getInstance().clearPreferences();
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.ENTRIES);
        dialog(activity, "AuthenticationDialog").findViewById(R.id.turn_on_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.findFragment("FutureEntries"));
    }

    /**
     * Katya books a beard trim at the barbershop for tomorrow noon elsewhere (on the site); answers
     * the record's id.
     */
    private static int book() {
        JSON held = MainScreen.call("garnetix/record/reservation", MainScreen.TOKEN, "company", "2",
                "masters[0][111][32]", "32", "date", LocalDate.now().plusDays(1) + " 12:00");
        int id = held.getJSONObject("data").getArray("record").getInt(0);
        MainScreen.call("api/record/multi_reservation_confirm", MainScreen.TOKEN, "records[" + id + "]", "1");
        return id;
    }

    private static JSON record(int id) {
        return MainScreen.call("api/user/record", MainScreen.TOKEN, "id", String.valueOf(id)).getJSONObject("data");
    }

    /**
     * The list of an entries tab, once it holds the number of rows.
     */
    private static RecyclerView tab(MainActivity activity, String tab, int rows) {
        TestBackend.await(() -> activity.findFragment(tab) != null && activity.findFragment(tab).getView() != null
                && list(activity, tab).getAdapter().getItemCount() == rows);
        return list(activity, tab);
    }

    private static RecyclerView list(MainActivity activity, String tab) {
        return activity.findFragment(tab).getView().findViewById(R.id.future_visit_list);
    }

    private static View entryScreen(MainActivity activity) {
        TestBackend.await(() -> activity.findFragment("EntryFragment") != null
                && activity.findFragment("EntryFragment").getView() != null);
        return activity.findFragment("EntryFragment").getView();
    }

    private static void cancel(MainActivity activity, View entry) {
        entry.findViewById(R.id.cancel_button).performClick();
        dialog(activity, "CancelEntryDialog").findViewById(R.id.turn_on_button).performClick();
    }

    private static Dialog dialog(MainActivity activity, String tag) {
        TestBackend.await(() -> activity.findFragment(tag) != null && ((DialogFragment) activity.findFragment(tag)).getDialog() != null);
        return ((DialogFragment) activity.findFragment(tag)).getDialog();
    }
}
