/*
 * Robolectric tests of a company page's full services and workers lists, reached through the
 * "more" button of its dashboard widgets, where each path ends by starting the booking screen with
 * a worker id and chosen services. company() stores a reworked copy of the first company from
 * seed.json in the test backend, then starts the main screen and opens that company. more() finds
 * a dashboard widget by tag and clicks its more button. booking() takes the next activity started
 * for a result and checks its request code, and services() reads the services list from that
 * intent.
 */
package net.garnetix.booking;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.adapter.DashboardAdapter;
import net.garnetix.chat.MainScreen;
import net.garnetix.data.Api;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.model.CategoryService;
import net.garnetix.server.StoreRows;
import net.garnetix.view.company.DashboardWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesWorkersTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        // Lets backend answers still pending settle before the next test starts.
        TestBackend.awaitAnswers();
    }

    /**
     * J22: the company's services under "more", searched by name; a service's description with
     * the workers doing it, whose row books that worker for it; at most five ticked, which "next"
     * books.
     */
    @Test
    public void servicesAndDescription() {
        MainActivity main = company();
        more(main, "ServicesWidget");
        // Six rows: the seeded group's services plus the one company() appends with id 14.
        RecyclerView list = MainScreen.list(main, R.id.all_services_list, 6);
        assertEquals(main.getString(R.string.all_bs_services), main.getSupportActionBar().getTitle().toString());
        SearchView search = main.findViewById(R.id.search_view);
        // A partial, lower-case query; the await below needs the filter to leave exactly one row
        // before that row's info icon is tapped.
        search.setQuery("окраш", false);
        TestBackend.await(() -> list.getAdapter().getItemCount() == 1);
        MainScreen.tap(list, 0, R.id.info_icon);

        RecyclerView workers = MainScreen.list(main, R.id.workers_list, 6);
        View service = main.findViewById(R.id.service_view);
        assertEquals("Окрашивание", text(service, R.id.service_name));
        assertEquals("3500 ₽", text(service, R.id.cost));
        // Clicks the second worker row; company() numbers workers 191 to 196 in seed order, so
        // this one is expected to be 192.
        MainScreen.click(workers, 1);
        Intent booking = booking(main);
        assertEquals(192, booking.getIntExtra("master_id", 0));
        // The service sent to booking is the one whose description is open (id 13), not the
        // appended one with id 14.
        assertEquals(13, services(booking).get(0).getID());

        main.onBackPressed();
        // Back on the list the search still filters, so one row is expected until the query is
        // cleared.
        RecyclerView all = MainScreen.list(main, R.id.all_services_list, 1);
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("", false);
        TestBackend.await(() -> all.getAdapter().getItemCount() == 6);
        // Ticks all six services; the sixth tick is refused, and the toast checked next says so.
        for (int i = 0; i < 6; i++) MainScreen.click(all, i);
        assertEquals(main.getString(R.string.you_can_choose_only_five_services), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.action_next).performClick();
        // booking() takes the next started intent, so this reads the one that "next" launched, not
        // the earlier one; it carries the five services that stayed ticked.
        assertEquals(5, services(booking(main)).size());
    }

    /**
     * J23: the company's workers under "more"; a worker's page (failed to load offline, it loads
     * with Retry) with his post and services, a service tap books him for it; the book icon of a
     * row books him.
     */
    @Test
    public void workersAndWorkerPage() {
        MainActivity main = company();
        more(main, "WorkersWidget");
        RecyclerView list = MainScreen.list(main, R.id.all_workers_list, 6);
        assertEquals(main.getString(R.string.all_bs_masters), main.getSupportActionBar().getTitle().toString());
        assertEquals("Мастер 1", text(row(list, 0), R.id.worker_name));
        // Keeps the current network info so it can be put back, then clears the active network so
        // the worker page's load fails.
        ShadowConnectivityManager connectivity = shadowOf(main.getSystemService(ConnectivityManager.class));
        NetworkInfo online = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        MainScreen.click(list, 0);
        // The retry button may not be inflated until the failure shows, hence the null check
        // before isShown().
        TestBackend.await(() -> main.findViewById(R.id.retry_button) != null && main.findViewById(R.id.retry_button).isShown());
        // Restores the saved network before Retry, so the second load can succeed.
        connectivity.setActiveNetworkInfo(online);
        main.findViewById(R.id.retry_button).performClick();

        TestBackend.await(() -> main.findViewById(R.id.worker_view).isShown());
        // Every worker is a copy of the first seeded master, so all six share this post and
        // service list.
        assertEquals("Стилист", text(main.findViewById(R.id.worker_view), R.id.worker_type));
        RecyclerView services = MainScreen.list(main, R.id.services_list, 1);
        assertEquals("Окрашивание", text(row(services, 0), R.id.service_name));
        MainScreen.click(services, 0);
        Intent booking = booking(main);
        // The first row is worker 191, the first copy made in company().
        assertEquals(191, booking.getIntExtra("master_id", 0));
        assertEquals(13, services(booking).get(0).getID());

        main.onBackPressed();
        // Back on the full list, the book icon of the third row books worker 193 without opening
        // his page.
        MainScreen.tap(MainScreen.list(main, R.id.all_workers_list, 6), 2, R.id.book_icon);
        assertEquals(193, booking(main).getIntExtra("master_id", 0));
    }

    /**
     * The main screen on the page of "Салон «Шесть»": DM Studio with a sixth service and six
     * workers of its own (191-196), so that the page lists them under "more".
     */
    private static MainActivity company() {
        // Reads the seed from the test resources; a missing file would fail here rather than in
        // the app.
        try (InputStream in = ServicesWorkersTest.class.getResourceAsStream("/seed.json")) {
            // Replaces the {base} placeholder with the API base URL, so links in the seed point at
            // the server the app uses.
            String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", Api.INSTANCE.getMain());
            JsonObject salon = JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray("companies").get(0).getAsJsonObject();
            // The new id and name make this a company of its own; openCompany() below finds it by
            // this name.
            salon.addProperty("id", 9);
            salon.addProperty("name", "Салон «Шесть»");
            // Appends a sixth service (id 14) to the first group, so the services widget has more
            // than it shows.
            salon.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("services")
                    .add(JsonParser.parseString("{\"id\":14,\"name\":\"Укладка\",\"cost\":1000,\"time\":30}"));
            JsonArray workers = new JsonArray();
            for (int i = 1; i <= 6; i++) {
                // deepCopy gives each entry its own object; without it, the six entries would be
                // the same object and would all end up as id 196.
                JsonObject worker = salon.getAsJsonArray("masters").get(0).getAsJsonObject().deepCopy();
                // i = 1 gives id 191 and "Мастер 1"; i = 6 gives id 196.
                worker.addProperty("id", 190 + i);
                worker.addProperty("name", "Мастер " + i);
                workers.add(worker);
            }
            salon.add("masters", workers);
            // Stored before the activity starts, so its first load already lists this company.
            StoreRows.add("companies", salon.toString());
        } catch (IOException e) {
            // Wraps the checked exception, so callers needn't declare it.
            throw new UncheckedIOException(e);
        }
        MainActivity main = MainScreen.start();
        MainScreen.openCompany(main, "Салон «Шесть»");
        return main;
    }

    private static DashboardWidget widget(MainActivity main, String tag) {
        // Waits for the widgets list to exist, then searches its adapter's items by tag; a missing
        // tag fails with an AssertionError that names it.
        TestBackend.await(() -> main.findViewById(R.id.company_widgets) != null);
        for (DashboardWidget widget : ((DashboardAdapter) ((RecyclerView) main.findViewById(R.id.company_widgets)).getAdapter()).getItems())
            if (widget.getTag().equals(tag)) return widget;
        throw new AssertionError("no " + tag);
    }

    private static void more(MainActivity main, String widget) {
        View more = widget(main, widget).findViewById(R.id.more_button);
        // The more button must be visible before it is clicked; performClick alone would not check
        // this.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
    }

    /**
     * The booking screen the app starts now, for a result.
     */
    private static Intent booking(MainActivity main) {
        // Robolectric removes the intent it returns from the queue, so each call yields the next
        // launch; it is null if nothing was started for a result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Checks the request code that booking launches are expected to use.
        assertEquals(2002, started.requestCode);
        return started.intent;
    }

    private static ArrayList<CategoryService> services(Intent booking) {
        // The chosen services travel as a parcelable list of CategoryService.
        return booking.getParcelableArrayListExtra("services");
    }
}
