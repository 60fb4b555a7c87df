/*
 * Robolectric tests of whole booking journeys through EntryActivity: by service from the company
 * page, by worker, with several services at one or separate times, on a 12-hour clock, with
 * prepayment, across a screen turn, and moving and repeating entries started from My entries. Each
 * test walks the steps with Booking's helpers, which wait through TestBackend.await for the step,
 * list or dialog they need. It then checks the screen against the test server's answers and the
 * records the server holds afterwards. Tests that begin at MainActivity take the intent it started
 * for a result, build the booking from it, and hand the booking's result back. Setup and teardown
 * match BookingRulesTest, so each test starts from the seed and ends with no request pending.
 */
package net.garnetix.booking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.ScheduleSliderFragment;
import net.garnetix.fragment.multientry.MultipleServiceFragment;
import net.garnetix.fragment.multientry.MultipleWorkerFragment;
import net.garnetix.fragment.multientry.SingleWorkerFragment;
import net.garnetix.fragment.multientry.TimeTypeFragment;
import net.garnetix.fragment.multientry.WorkersFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.model.Entry;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.view.time.DayTimeLine;
import net.garnetix.view.time.TimeSpinner;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J21 by service, from the company page: how-to-book dialog, a service, its worker, the days
     * and free times of the server's schedule, the summary with a comment and a reminder; the
     * record is Katya's on the server and the main screen offers to go to the entries.
     */
    @Test
    public void byServiceFromCompanyPage() {
        MainActivity main = MainScreen.start();
        MainScreen.openCompany(main, "DM Studio");
        // The record button first opens the pre-booking dialog, not the booking itself.
        main.findViewById(R.id.record_button).performClick();
        TestBackend.await(() -> main.findFragment("PreCreateEntryDialog") != null);
        ((DialogFragment) main.findFragment("PreCreateEntryDialog")).getDialog().findViewById(R.id.by_service_button).performClick();
        // Robolectric does not launch the booking; the intent MainActivity started for a result is
        // taken here and built into an EntryActivity below.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);

        EntryActivity activity = Booking.start(started.intent);
        Booking.step(activity, ServicesFragment.class);
        Booking.tap(activity, R.id.all_services_list, 0);
        // With one service ticked, the selection bar's "next" leads to the single worker step.
        Booking.actionNext(activity);
        Booking.step(activity, SingleWorkerFragment.class);
        Booking.tap(activity, R.id.workers_services, 0);
        Booking.next(activity);
        Booking.step(activity, ScheduleSliderFragment.class);

        List<TextView> slots = Booking.slots(activity);
        // The query the schedule sends for worker 101 and service 11, reused so the test reads the
        // server's days and times itself.
        String[] query = {"company", "1", "master", "101", "service[]", "11"};
        JSONArray days = MainScreen.call("api/record/getdays", MainScreen.TOKEN, query).getArray("data");
        // The pager has one page for each day the server offers.
        assertEquals(days.size(), ((ViewPager) activity.findViewById(R.id.schedule_pager)).getAdapter().getCount());
        // The first worker's worktime on the first day is an array of parts, each an array of time
        // strings.
        JSONArray parts = MainScreen.call("api/v1/record/gettimeslist?date=" + days.getString(0), MainScreen.TOKEN, query)
                .getArray("data").getJSONObject(0).getArray("worktime");
        List<String> free = new ArrayList<>(), shown = new ArrayList<>();
        // Flattening the parts in order gives the times in the grid's order: parts [[a, b], [c]]
        // give a, b, c.
        for (int i = 0; i < parts.size(); i++) for (int j = 0; j < parts.getArray(i).size(); j++) free.add(parts.getArray(i).getString(j));
        for (TextView slot : slots) shown.add(slot.getText().toString());
        assertEquals(free, shown);
        // Tapping the first free time reserves it and moves on to the summary.
        slots.get(0).performClick();

        View row = Booking.summary(activity).getChildAt(0);
        assertEquals("Анна Смирнова", text(row, R.id.worker_name));
        assertEquals("1500 ₽", text(row, R.id.cost));
        // Reminder position 1 is expected to reach the server as 3600, checked below.
        Intent result = Booking.confirm(activity, "Без укладки", 1);
        assertNotNull(result);
        // booked lists only records newer than the seed's, soonest first, so index 0 is the one
        // just made.
        JSON record = Booking.booked().get(0);
        assertEquals(days.getString(0) + " " + free.get(0), record.getString("date"));
        assertEquals("Без укладки", record.getString("comment"));
        assertEquals(3600, (int) record.getInt("remind"));

        // The booking's result is handed back to MainActivity, which then offers the go-to-entries
        // dialog.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        TestBackend.await(() -> main.findFragment("GoToEntryDialog") != null);
    }

    /**
     * J21 rule: a ticked service stays ticked after another service's description was opened and
     * left, and "next" goes on with it to the worker.
     */
    @Test
    public void descriptionKeepsTheChoice() {
        EntryActivity activity = Booking.start(new Intent().putExtra("beauty_shop", Booking.company(1))
                .putExtra("create_mode", EntryActivity.FROM_SERVICE));
        // The fragment is kept so its adapter's selection can be read after the description is
        // left.
        ServicesFragment services = Booking.step(activity, ServicesFragment.class);
        Booking.tap(activity, R.id.all_services_list, 0);
        // The info icon of another row, 1, opens that service's description without ticking it.
        MainScreen.tap(activity.findViewById(R.id.all_services_list), 1, R.id.info_icon);
        Booking.step(activity, ServiceDescriptionFragment.class);
        activity.onBackPressed();
        Booking.step(activity, ServicesFragment.class);
        // Exactly one ticked service remains, the one from row 0.
        assertEquals(1, services.getListAdapter().getSelectedCount());
        Booking.actionNext(activity);
        Booking.step(activity, SingleWorkerFragment.class);
    }

    /**
     * J21 by worker: two workers, services for each, one time for both; two records at that time.
     */
    @Test
    public void byWorkerSeveralAtOneTime() {
        EntryActivity activity = Booking.start(new Intent().putExtra("beauty_shop", Booking.company(1))
                .putExtra("create_mode", EntryActivity.FROM_WORKER));
        Booking.step(activity, WorkersFragment.class);
        Booking.tap(activity, R.id.worker_list, 0);
        Booking.tap(activity, R.id.worker_list, 1);
        Booking.actionNext(activity);
        ViewGroup rows = Booking.step(activity, MultipleServiceFragment.class).getView().findViewById(R.id.workers_services);
        // Ticks the first checkbox in each worker's row, one service per worker, waiting for each
        // to show.
        for (int i = 0; i < rows.getChildCount(); i++) Booking.first(rows.getChildAt(i), CheckBox.class).performClick();
        Booking.next(activity);

        Booking.step(activity, TimeTypeFragment.class);
        RecyclerView list = activity.findViewById(R.id.times_list);
        // One time spinner sets the time for both workers.
        TimeSpinner times = Booking.first(list, TimeSpinner.class);
        String time = times.getItemAtPosition(0).toString();
        times.setSelection(0);
        // Waits for the row's time text to fill before "next" is tapped.
        TestBackend.await(() -> text(list.getChildAt(0), R.id.time).length() > 0);
        Booking.next(activity);
        Booking.confirm(activity, "", 0);
        List<JSON> booked = Booking.booked();
        // Both records share one date, whose time part is the spinner's first item.
        assertTrue(booked.get(0).getString("date").endsWith(" " + time));
        assertEquals(booked.get(0).getString("date"), booked.get(1).getString("date"));
        // With the same time, the records come back with worker 103 before 101.
        assertEquals(Arrays.asList(103, 101), Arrays.asList(booked.get(0).getInt("master_id"), booked.get(1).getInt("master_id")));
    }

    /**
     * J21 with two services chosen on the company page: a worker for each, then a time of its
     * own for each; two records at those times.
     */
    @Test
    public void servicesGivenSeparateTimes() {
        EntryActivity activity = separateTimes();

        ViewGroup rows = Booking.step(activity, TimeTypeFragment.class).getView().findViewById(R.id.entries_times);
        List<String> times = new ArrayList<>(), booked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            TimeSpinner spinner = Booking.first(row, TimeSpinner.class);
            // The first row takes its first time and the second row its last, so the two entries
            // can differ.
            int item = i == 0 ? 0 : spinner.getCount() - 1;
            times.add(spinner.getItemAtPosition(item).toString());
            spinner.setSelection(item);
            // Waits for each row's time text before moving to the next row.
            TestBackend.await(() -> text(row, R.id.time).length() > 0);
        }
        Booking.next(activity);
        Booking.confirm(activity, "", 0);
        // substring(11) drops the day and the space after it, taking the day as ten characters,
        // and leaves the time.
        for (JSON record : Booking.booked()) booked.add(record.getString("date").substring(11));
        // Both lists are sorted, since booked comes back soonest first while times follows the
        // rows.
        Collections.sort(times);
        Collections.sort(booked);
        assertEquals(times, booked);
    }

    /**
     * J21 on a 12-hour clock: the free times of a separate-times row stand under the day parts
     * of their hours.
     */
    @Test
    public void separateTimesOnTwelveHourClock() {
        // Robolectric's setting makes the app show times with AM/PM in this test.
        ShadowSettings.set24HourTimeFormat(false);
        EntryActivity activity = separateTimes();

        View row = ((ViewGroup) Booking.step(activity, TimeTypeFragment.class).getView().findViewById(R.id.entries_times)).getChildAt(0);
        // Waits until the row's spinners show before the row is searched.
        Booking.first(row, TimeSpinner.class);
        List<String> parts = new ArrayList<>();
        // Each DayTimeLine is one day part, a label over its spinners.
        for (DayTimeLine line : Booking.find(row, DayTimeLine.class, new ArrayList<>())) {
            parts.add(line.getLabel().getText().toString());
            // Each time is turned back into 24-hour form, and its hour divided by six picks the
            // day part: 14:30 gives 14 / 6 = 2, so it must stand under the label of part 2.
            for (TimeSpinner spinner : Booking.find(line, TimeSpinner.class, new ArrayList<>()))
                for (int i = 0; i < spinner.getCount(); i++)
                    assertEquals(line.getLabel().getText().toString(), GarnetixUtils.getLabel(LocalTime.parse(
                            AmPmUtils.convertFromAmPm(spinner.getItemAtPosition(i).toString())).getHour() / 6));
        }
        // At least one time falls in hours 18 to 23, part 3; the failure message lists the labels
        // found.
        assertTrue(parts.toString(), parts.contains(GarnetixUtils.getLabel(3)));
    }

    /**
     * Services 11 and 21 given on the company page, a worker for each, then "next" to times of
     * their own.
     */
    private static EntryActivity separateTimes() {
        EntryActivity activity = Booking.start(new Intent().putExtra("beauty_shop", Booking.company(1))
                .putParcelableArrayListExtra("services", Booking.services(11, 21)));
        // With two services given, the booking opens at the step that picks a worker for each
        // service.
        RecyclerView list = Booking.step(activity, MultipleWorkerFragment.class).getView().findViewById(R.id.services_list);
        for (int i = 0; i < 2; i++) {
            // Tapping a service row shows its workers; the row's first radio button, its first
            // worker, is then chosen.
            Booking.tap(activity, R.id.services_list, i);
            Booking.first(list.findViewHolderForAdapterPosition(i).itemView, RadioButton.class).performClick();
        }
        Booking.next(activity);
        return activity;
    }

    /**
     * J21 with the worker given (his row of the workers list) at a company that takes prepayment:
     * two of his services in one entry, the summary's time span is theirs added up, and the
     * payment page of the server opens; paid, the booking closes.
     */
    @Test
    public void workerGivenWithPrepayment() throws IOException {
        // Company 2 with worker 111 given opens at that worker's service list.
        EntryActivity activity = Booking.start(new Intent().putExtra("beauty_shop", Booking.company(2)).putExtra("master_id", 111));
        Booking.step(activity, ServicesFragment.class);
        Booking.tap(activity, R.id.all_services_list, 0);
        Booking.tap(activity, R.id.all_services_list, 1);
        Booking.actionNext(activity);
        Booking.step(activity, ScheduleSliderFragment.class);
        // The first slot's text is read before the tap; slots is called again to get the view to
        // tap.
        String start = Booking.slots(activity).get(0).getText().toString();
        Booking.slots(activity).get(0).performClick();

        View row = Booking.summary(activity).getChildAt(0);
        // The two services' prices add up to the cost shown and their durations to 75 minutes, so
        // a start of 10:00 must show 10:00 - 11:15.
        assertEquals("1900 ₽", text(row, R.id.cost));
        assertTrue(text(row, R.id.date_time), text(row, R.id.date_time)
                .contains(start + " - " + LocalTime.parse(start).plusMinutes(75)));
        activity.findViewById(R.id.confirm_button).performClick();

        // Confirming opens the server's payment page in a WebView inside the prepayment container.
        WebView page = Booking.first(activity.findViewById(R.id.prepayment_container), WebView.class);
        // The server's billing is set to approve an order only when its amount is 300.
        TestBackend.server().setBilling((order, amount) -> amount == 300);
        // The payment form is posted straight to the URL the WebView last loaded, since
        // Robolectric's WebView runs no page.
        try (Response paid = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(page).getLastLoadedUrl())
                .post(new FormBody.Builder().add("card", "4111111111111111").build()).build()).execute()) {
            // The URL of the request behind the final answer, after any redirects, is handed to
            // the page's client as if the WebView had gone there, so the app sees the payment end.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, paid.request().url().toString());
        }
        assertNotNull(Booking.finished(activity));
        JSONArray booked = Booking.booked().get(0).getArray("services");
        // Both services, 31 and 32, are in one record.
        assertEquals(Arrays.asList(31, 32), Arrays.asList(booked.getJSONObject(0).getInt("id"), booked.getJSONObject(1).getInt("id")));
    }

    /**
     * The screen turned while a time is being reserved: the late answer leaves the rebuilt booking
     * be, which goes on from its first step to the times.
     */
    @Test
    public void turnedWhileReserving() {
        // The controller is kept so the activity can be recreated in the middle of the
        // reservation.
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class, new Intent()
                .putExtra("beauty_shop", Booking.company(2)).putExtra("master_id", 111)).setup();
        Booking.step(controller.get(), ServicesFragment.class);
        Booking.tap(controller.get(), R.id.all_services_list, 0);
        Booking.actionNext(controller.get());
        List<TextView> slots = Booking.slots(controller.get());
        // AsyncTask work goes into a paused executor, so the reservation started by the tap cannot
        // run until runAll.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        try {
            slots.get(0).performClick();
            // The activity is rebuilt while the reservation waits; runAll then lets its answer
            // arrive after the rebuild.
            controller.recreate();
            requests.runAll();
        } finally {
            // The default executor is restored even if a step fails, so later tests do not queue
            // their tasks forever.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        EntryActivity turned = controller.get();
        // The rebuilt booking starts again at the service list and must reach the same number of
        // times.
        Booking.tap(turned, R.id.all_services_list, 0);
        Booking.actionNext(turned);
        assertEquals(slots.size(), Booking.slots(turned).size());
    }

    /**
     * J24: a coming entry of My entries moved to a free time (the step bar hidden, a confirmation
     * of the new time): the server's record takes it, the list shows it.
     */
    @Test
    public void moveEntry() {
        MainActivity main = myEntries();
        // Row 0 of the coming entries opens the entry screen.
        MainScreen.click(entries(main, "FutureEntries"), 0);
        ShadowActivity.IntentForResult started = open(main, R.id.move_button);
        // A move starts the booking with request code 1220; a repeat uses 2002.
        assertEquals(1220, started.requestCode);

        EntryActivity activity = Booking.start(started.intent);
        Booking.step(activity, ScheduleSliderFragment.class);
        assertEquals(View.GONE, activity.findViewById(R.id.step_area).getVisibility());
        TextView slot = Booking.slots(activity).get(0);
        String time = slot.getText().toString();
        slot.performClick();
        // The tap asks first: a move dialog shows over the schedule.
        Dialog move = Booking.dialog(Booking.step(activity, ScheduleSliderFragment.class).getChildFragmentManager(), "MoveDialog");
        assertTrue(text(move.findViewById(R.id.message), R.id.message).contains(time));
        move.findViewById(R.id.turn_on_button).performClick();
        Booking.summary(activity);
        activity.findViewById(R.id.confirm_button).performClick();
        Intent result = Booking.finished(activity);
        // The result carries the moved entry, which keeps the seed record's id, 503.
        assertEquals(503, ((Entry) result.getParcelableExtra("entry")).getId());

        String date = MainScreen.call("api/user/record", MainScreen.TOKEN, "id", "503").getJSONObject("data").getString("date");
        assertTrue(date, date.endsWith(" " + time));
        // No record newer than the seed's exists, so the move changed 503 rather than booking
        // another.
        assertEquals(0, Booking.booked().size());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("Запись успешно перенесена", ShadowToast.getTextOfLatestToast());
        // The list row shows the record's new date, formatted the way the app formats it.
        TestBackend.await(() -> text(row(entries(main, "FutureEntries"), 0), R.id.entry_date)
                .equals(DateUtil.createUiDate(DateUtil.getMillisWithTime(date))));
    }

    /**
     * J25: a past entry repeated: the same worker and service at a free time, straight from the
     * schedule; a new record on the server.
     */
    @Test
    public void repeatEntry() {
        MainActivity main = myEntries();
        // Waits for the coming entries to load before the pager moves to the past tab.
        entries(main, "FutureEntries");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        MainScreen.click(entries(main, "PastEntries"), 0);
        ShadowActivity.IntentForResult started = open(main, R.id.retry_button);
        assertEquals(2002, started.requestCode);

        EntryActivity activity = Booking.start(started.intent);
        Booking.step(activity, ScheduleSliderFragment.class);
        assertEquals(View.GONE, activity.findViewById(R.id.step_area).getVisibility());
        Booking.slots(activity).get(0).performClick();
        Booking.confirm(activity, "", 0);
        JSON record = Booking.booked().get(0);
        // The new record keeps the past entry's worker, 101, and service, 11.
        assertEquals(101, (int) record.getInt("master_id"));
        assertEquals(11, (int) record.getArray("services").getJSONObject(0).getInt("id"));
    }

    /**
     * My entries from the drawer, once the app shows its screen (with the catalog's first page).
     */
    private static MainActivity myEntries() {
        MainActivity main = MainScreen.start();
        // The drawer is opened only once the main view shows.
        TestBackend.await(() -> main.findViewById(R.id.main_parent_view).isShown());
        MainScreen.openDrawerItem(main, DrawerActivity.ENTRIES);
        return main;
    }

    /**
     * The list of an entries tab, once it has rows.
     */
    private static RecyclerView entries(MainActivity main, String tab) {
        // Both tabs use the future_visit_list id for their list.
        TestBackend.await(() -> main.findFragment(tab) != null && main.findFragment(tab).getView() != null
                && ((RecyclerView) main.findFragment(tab).getView().findViewById(R.id.future_visit_list)).getAdapter().getItemCount() > 0);
        return main.findFragment(tab).getView().findViewById(R.id.future_visit_list);
    }

    /**
     * Taps the entry screen's button that starts the booking for a result.
     */
    private static ShadowActivity.IntentForResult open(MainActivity main, int button) {
        // Waits for the entry screen's fragment and view before tapping the button; the booking
        // intent is then the next one started for a result.
        TestBackend.await(() -> main.findFragment("EntryFragment") != null && main.findFragment("EntryFragment").getView() != null);
        main.findFragment("EntryFragment").getView().findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }
}
