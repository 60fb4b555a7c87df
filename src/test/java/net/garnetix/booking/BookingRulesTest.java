/*
 * Robolectric tests of the booking screen's rules: a time lost to another client, the calendar
 * dialog, leaving with a held time, refused "next" taps, and how the step bar changes with the
 * services ticked. Each test builds an EntryActivity from an intent holding a company and
 * services, and sometimes a worker, all read from the test server through Booking. It then drives
 * the screen with Booking's waiting helpers and checks what the screen shows or what the server
 * holds afterwards. MainScreen.setUp runs before each test and TestBackend.awaitAnswers after it,
 * so one test's requests are answered within that test.
 */
package net.garnetix.booking;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.EntryActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.fragment.ScheduleSliderFragment;
import net.garnetix.fragment.multientry.SingleWorkerFragment;
import net.garnetix.fragment.service.ServicesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * A time another client took after the schedule showed it: the server answers 606 and the
     * booking says the time is taken, staying on the schedule.
     */
    @Test
    public void timeTakenMeanwhile() {
        EntryActivity activity = Booking.start(haircutWithAnna());
        TextView slot = Booking.slots(activity).get(0);
        // The first day the server offers for worker 101 and service 11; joined with the slot's
        // text it gives the same date string the app sends, so the other client takes exactly the
        // time on screen.
        String day = MainScreen.call("api/record/getdays", MainScreen.TOKEN, "company", "1", "master", "101",
                "service[]", "11").getArray("data").getString(0);
        // A second user logs in for a token of their own, so the reservation comes from a client
        // other than the test's session.
        String other = MainScreen.call("login/auth/user/login", null, "number", "79031112233", "password", "qwerty7")
                .getJSONObject("data").getString("token");
        MainScreen.call("garnetix/record/reservation", other, "company", "1", "masters[0][101][11]", "",
                "date", day + " " + slot.getText());

        // The tap comes after the server no longer has the time free, so the app's own reservation
        // of it is refused.
        slot.performClick();
        Fragment schedule = Booking.step(activity, ScheduleSliderFragment.class);
        assertTrue(Booking.dialog(schedule.getChildFragmentManager(), "UpdateTimeDialog").isShowing());
        // The first entry's id stays 0, as no reservation succeeded for it.
        assertEquals(0, Booking.wrapper(activity).getEntries().get(0).getId());
    }

    /**
     * The calendar that the schedule opens settles, showing the days that have times; a tapped
     * day closes it.
     */
    @Test
    public void calendarSettles() {
        EntryActivity activity = Booking.start(haircutWithAnna());
        // Waits for the schedule's times, so the calendar opens over a loaded schedule.
        Booking.slots(activity);
        Fragment schedule = Booking.step(activity, ScheduleSliderFragment.class);
        activity.findViewById(R.id.calendar_button).performClick();
        Dialog calendar = Booking.dialog(schedule.getChildFragmentManager(), "CalendarDialog");
        List<TextView> days = Booking.find(calendar.getWindow().getDecorView(), TextView.class, new ArrayList<>());
        // Keeps only the text views that take taps, the days that can be picked; the last of them
        // is tapped.
        days.removeIf(day -> !day.hasOnClickListeners());
        days.get(days.size() - 1).performClick();
        // The tap has closed the dialog once its fragment is gone from the schedule's child
        // fragment manager.
        TestBackend.await(() -> schedule.getChildFragmentManager().findFragmentByTag("CalendarDialog") == null);
    }

    /**
     * Back on the booking asks first; leaving drops the time held for it.
     */
    @Test
    public void leavingAsksFirst() {
        // The controller is kept so the finished activity can be taken through pause, stop and
        // destroy below.
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class, haircutWithAnna()).setup();
        EntryActivity activity = controller.get();
        Booking.slots(activity).get(0).performClick();
        Booking.summary(activity);
        // The id of the record that holds the time, read once the summary shows.
        long held = Booking.wrapper(activity).getEntries().get(0).getId();
        // The first back goes from the summary to the schedule; only the second, on the schedule,
        // shows the warning dialog.
        activity.onBackPressed();
        Booking.step(activity, ScheduleSliderFragment.class);
        activity.onBackPressed();
        Booking.dialog(activity.getSupportFragmentManager(), "EntryAttentionDialog").findViewById(R.id.turn_on_button).performClick();
        assertTrue(activity.isFinishing());
        // Once the activity is destroyed, the server is polled until the held record's id answers
        // with error code 404.
        controller.pause().stop().destroy();
        TestBackend.await(() -> MainScreen.call("api/user/record", MainScreen.TOKEN, "id", String.valueOf(held))
                .getJSONObject("error").getInt("code") == 404);
    }

    /**
     * "Next" without a worker or without a time is refused with a hint.
     */
    @Test
    public void nextWithoutWorkerOrTime() {
        // Company and service without a worker: the booking opens at the single worker step.
        EntryActivity activity = Booking.start(new Intent().putExtra("beauty_shop", Booking.company(1))
                .putParcelableArrayListExtra("services", Booking.services(11)));
        Booking.step(activity, SingleWorkerFragment.class);
        MainScreen.list(activity, R.id.workers_services, 2);
        // "Next" with no worker chosen stays on the step and shows the hint as a toast.
        Booking.next(activity);
        assertEquals(Garnetix.getStr(R.string.worker_is_not_checked), ShadowToast.getTextOfLatestToast());
        // Tapping row 1 picks a worker, so "next" now reaches the schedule, where no time is
        // chosen yet.
        MainScreen.click(activity.findViewById(R.id.workers_services), 1);
        Booking.next(activity);
        Booking.step(activity, ScheduleSliderFragment.class);
        Booking.next(activity);
        assertEquals(Garnetix.getStr(R.string.time_not_checked), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Booking by service, the step bar follows the services ticked: one, a worker; several, a
     * worker each and a time type; closing the selection goes back to one.
     */
    @Test
    public void stepSequences() {
        EntryActivity activity = Booking.start(new Intent().putExtra("beauty_shop", Booking.company(1))
                .putExtra("create_mode", EntryActivity.FROM_SERVICE));
        Booking.step(activity, ServicesFragment.class);
        // Row 0 ticks one service, which makes the bar's second title the single-worker step.
        Booking.tap(activity, R.id.all_services_list, 0);
        List<String> one = Booking.steps(activity);
        assertEquals(Garnetix.getStr(R.string.choose_worker), one.get(1));
        // Ticking a second service, row 3, turns the bar into the three titles below.
        Booking.tap(activity, R.id.all_services_list, 3);
        assertEquals(Arrays.asList(Garnetix.getStr(R.string.choose_services), Garnetix.getStr(R.string.choose_workers),
                Garnetix.getStr(R.string.choose_a_time)), Booking.steps(activity));
        // Closing the selection's action mode must bring back the bar exactly as it was with one
        // service.
        activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        assertEquals(one, Booking.steps(activity));
    }

    /**
     * The booking of a haircut with Anna (worker and service given): straight to her schedule.
     */
    private static Intent haircutWithAnna() {
        return new Intent().putExtra("beauty_shop", Booking.company(1)).putExtra("master_id", 101)
                .putParcelableArrayListExtra("services", Booking.services(11));
    }
}
