package net.garnetix.catalog;

import android.app.Dialog;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.ChooseCityFragment;
import net.garnetix.preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

    /**
     * J15: "without city" and the country's cities, searched (no match: a message); the city
     * confirmed reloads the catalog; another country brings its cities, one without companies.
     */
    @Test
    public void chooseCityAndCountry() {
        MainActivity activity = CatalogScreen.start(4).get();
        RecyclerView cities = openCities(activity, "Россия", 3);
        assertEquals(Garnetix.getStr(R.string.without_city), text(row(cities, 0), R.id.city_name));
        assertEquals("Москва", text(row(cities, 1), R.id.city_name));
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("Лондон", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_city).getVisibility());
        search.setQuery("петер", false);
        assertEquals(1, cities.getAdapter().getItemCount());
        MainScreen.click(cities, 0);
        activity.findViewById(R.id.confirmation_button).performClick();
        CatalogScreen.awaitOnly(activity, "Салон «Невский»");
        assertEquals(2, Preferences.getInstance().getCity().getId());

        openCities(activity, "Россия", 3);
        activity.findViewById(R.id.country_layout).performClick();
        TestBackend.await(() -> activity.findViewById(R.id.country_list) != null);
        RecyclerView countries = activity.findViewById(R.id.country_list);
        assertEquals("Россия", text(row(countries, 0), R.id.country_name));
        MainScreen.click(countries, 1);
        cities = openCities(activity, "Беларусь", 2);
        assertEquals("Минск", text(row(cities, 1), R.id.city_name));
        MainScreen.click(cities, 1);
        activity.findViewById(R.id.confirmation_button).performClick();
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
        ShadowGeocoding.address = address;
        Location fix = new Location("fused");
        fix.setLatitude(59.93);
        fix.setLongitude(30.33);
        ((ChooseCityFragment) activity.findFragment("ChooseCityFragment")).onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = CatalogScreen.dialog(activity, "SpecifyCityDialog");
        assertEquals("Россия, Санкт-Петербург", text(dialog.findViewById(R.id.city), R.id.city));
        assertEquals(Garnetix.getClr(R.color.color_primary), ((Button) dialog.findViewById(R.id.yes_button)).getCurrentTextColor());
        dialog.findViewById(R.id.yes_button).performClick();
        CatalogScreen.awaitOnly(activity, "Салон «Невский»");
        assertEquals(2, Preferences.getInstance().getCity().getId());
    }

    /**
     * The catalog's filter item opens the city choice; waits for the country and its cities.
     */
    private static RecyclerView openCities(MainActivity activity, String country, int rows) {
        if (activity.findViewById(R.id.rvCities) == null) CatalogScreen.menu(activity, R.id.filter_settings);
        TestBackend.await(() -> activity.findViewById(R.id.rvCities) != null
                && text(activity, R.id.country_name).equals(country)
                && ((RecyclerView) activity.findViewById(R.id.rvCities)).getAdapter().getItemCount() == rows);
        return activity.findViewById(R.id.rvCities);
    }
}
