/*
 * Robolectric tests of the city and country choice reached through the catalog's filter item, with
 * geocoding shadowed by ShadowGeocoding. openCities() opens the choice when it isn't already
 * shown, then waits until the country name and the city row count match. noCountriesKept() stores
 * an empty country list in the repository, so the next visit has to request the countries. The
 * tests cover search and confirmation, a city detected from a location fix, leaving while requests
 * are held in a PausedExecutorService, and an API base with nothing listening.
 */
package net.garnetix.catalog;

import android.app.Dialog;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.data.Api;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.ChooseCityFragment;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static net.garnetix.catalog.CatalogScreen.text;
import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoding.class)
public class ChooseCityTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J15: "without city" and the country's cities, searched (no match: a message); the city
     * confirmed reloads the catalog; another country brings its cities, one without companies.
     */
    @Test
    public void chooseCityAndCountry() {
        MainActivity activity = CatalogScreen.start(4).get();
        // Three rows: the "without city" entry and two cities.
        RecyclerView cities = openCities(activity, "Россия", 3);
        assertEquals(Garnetix.getStr(R.string.without_city), text(row(cities, 0), R.id.city_name));
        assertEquals("Москва", text(row(cities, 1), R.id.city_name));
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("Лондон", false);
        // A query matching no city shows the no-city message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_city).getVisibility());
        search.setQuery("петер", false);
        // A partial, lower-case query leaves one city, and that row is clicked next.
        assertEquals(1, cities.getAdapter().getItemCount());
        MainScreen.click(cities, 0);
        activity.findViewById(R.id.confirmation_button).performClick();
        CatalogScreen.awaitOnly(activity, "Салон «Невский»");
        // Confirming stores the city in preferences; the catalog then holds only that city's
        // company.
        assertEquals(2, Preferences.getInstance().getCity().getId());

        openCities(activity, "Россия", 3);
        activity.findViewById(R.id.country_layout).performClick();
        TestBackend.await(() -> activity.findViewById(R.id.country_list) != null);
        RecyclerView countries = activity.findViewById(R.id.country_list);
        assertEquals("Россия", text(row(countries, 0), R.id.country_name));
        // Row 0 is the current country; row 1 switches to the other one.
        MainScreen.click(countries, 1);
        cities = openCities(activity, "Беларусь", 2);
        assertEquals("Минск", text(row(cities, 1), R.id.city_name));
        MainScreen.click(cities, 1);
        activity.findViewById(R.id.confirmation_button).performClick();
        // The chosen city has no companies, so the catalog shows its nothing-found view.
        TestBackend.await(() -> CatalogScreen.shows(activity, R.id.nothing_to_find));
        assertEquals("Минск", Preferences.getInstance().getCity().getValue());
    }

    /**
     * J15, located: a fix is geocoded after three seconds; the city found, once confirmed, is
     * checked, looked up and chosen, and the catalog shows its companies.
     */
    @Test
    public void detectedCity() {
        MainActivity activity = CatalogScreen.start(4).get();
        openCities(activity, "Россия", 3);
        Address address = new Address(new Locale("ru"));
        address.setCountryCode("RU");
        address.setCountryName("Россия");
        address.setLocality("Санкт-Петербург");
        // The address the shadowed geocoder returns for any location.
        ShadowGeocoding.address = address;
        Location fix = new Location("fused");
        fix.setLatitude(59.93);
        fix.setLongitude(30.33);
        ((ChooseCityFragment) activity.findFragment("ChooseCityFragment")).onLocationChanged(fix);
        // Advances the main looper's clock by three seconds, so the delayed geocoding runs without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = CatalogScreen.dialog(activity, "SpecifyCityDialog");
        assertEquals("Россия, Санкт-Петербург", text(dialog.findViewById(R.id.city), R.id.city));
        // The yes button's text is in the primary colour.
        assertEquals(Garnetix.getClr(R.color.color_primary), ((Button) dialog.findViewById(R.id.yes_button)).getCurrentTextColor());
        dialog.findViewById(R.id.yes_button).performClick();
        CatalogScreen.awaitOnly(activity, "Салон «Невский»");
        assertEquals(2, Preferences.getInstance().getCity().getId());
    }

    /**
     * Back from the city choice before the countries have come: the catalog shows again, and the
     * late answer leaves it be (an error that reaches the main thread would end the app).
     */
    @Test
    public void leftBeforeCountries() {
        MainActivity activity = CatalogScreen.start(4).get();
        // With no countries kept, the choice has to request them, and that request is the one held
        // back below.
        noCountriesKept();
        List<Throwable> crashes = new ArrayList<>();
        // Collects uncaught exceptions from the test thread, so the test can assert at the end
        // that there were none.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        PausedExecutorService requests = new PausedExecutorService();
        // Routes RxJava's io scheduler through the paused executor, so requests wait until
        // runAll().
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(requests));
        try {
            CatalogScreen.menu(activity, R.id.filter_settings);
            // Waits until the country request is actually queued before going back.
            TestBackend.await(() -> activity.findViewById(R.id.rvCities) != null && requests.hasQueuedTasks());
            activity.onBackPressed();
            TestBackend.await(() -> activity.findViewById(R.id.rvCities) == null);
            // Releases the held requests only after the city choice has gone.
            requests.runAll();
            TestBackend.await(() -> CatalogScreen.shows(activity, R.id.beauty_shop_list));
        } finally {
            // Restored in finally, so a failure here doesn't leave the io scheduler or the handler
            // in place for later tests.
            RxJavaPlugins.setIoSchedulerHandler(null);
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(Collections.emptyList(), crashes);
        assertEquals(4, CatalogScreen.list(activity).getAdapter().getItemCount());
    }

    /**
     * Back from the city choice (its countries kept from the first visit) before the cities have
     * come: the late answer leaves the catalog be.
     */
    @Test
    public void leftBeforeCities() {
        MainActivity activity = CatalogScreen.start(4).get();
        // The first visit keeps the countries, so the second visit only requests the cities.
        openCities(activity, "Россия", 3);
        activity.onBackPressed();
        TestBackend.await(() -> activity.findViewById(R.id.rvCities) == null);
        PausedExecutorService requests = new PausedExecutorService();
        // This request goes through AsyncTask, so it is the AsyncTask executor that is paused
        // here.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        try {
            CatalogScreen.menu(activity, R.id.filter_settings);
            TestBackend.await(() -> activity.findViewById(R.id.rvCities) != null && requests.hasQueuedTasks());
            activity.onBackPressed();
            TestBackend.await(() -> activity.findViewById(R.id.rvCities) == null);
            while (requests.runAll() > 0) TestBackend.await(() -> true);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(4, CatalogScreen.list(activity).getAdapter().getItemCount());
    }

    /**
     * The country list out of reach, with none kept from the start: the bundled countries stand
     * in, and the country's cities come.
     */
    @Test
    public void countriesOutOfReach() throws IOException {
        MainActivity activity = CatalogScreen.start(4).get();
        noCountriesKept();
        int closed;
        // Port 0 asks the system for a free port; closing the socket leaves a port with nothing
        // listening, so requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Api.INSTANCE.updateDefault("http://127.0.0.1:" + closed);
        try {
            openCities(activity, "Россия", 3);
        } finally {
            // Puts back the base from the system property, in finally, so later tests reach the
            // backend again.
            Api.INSTANCE.updateDefault(System.getProperty("remote_config.api_base"));
        }
    }

    /**
     * No country list kept from an earlier start.
     */
    private static void noCountriesKept() {
        // blockingSubscribe waits until the empty list is stored before the test goes on.
        RepositoryImpl.getInstance().setMobileCodes(new Gson().fromJson("{\"data\":{\"list\":[]}}", MobileCodeResponse.class))
                .blockingSubscribe();
    }

    /**
     * The catalog's filter item opens the city choice; waits for the country and its cities.
     */
    private static RecyclerView openCities(MainActivity activity, String country, int rows) {
        // Opens the choice only when it isn't shown, so a call after a country change just waits
        // for the new cities.
        if (activity.findViewById(R.id.rvCities) == null) CatalogScreen.menu(activity, R.id.filter_settings);
        TestBackend.await(() -> activity.findViewById(R.id.rvCities) != null
                && text(activity, R.id.country_name).equals(country)
                && ((RecyclerView) activity.findViewById(R.id.rvCities)).getAdapter().getItemCount() == rows);
        return activity.findViewById(R.id.rvCities);
    }
}
