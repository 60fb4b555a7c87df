/*
 * Robolectric tests of the catalog's map mode, with Play Services shadowed and a user signed in
 * before each test. markers() waits until the MapView holds five children, four company markers
 * and the user's. icon() reads the drawable resource of a marker child, so selection is checked by
 * resource id. card() picks a company card from the pager's current children by its name text, not
 * by position. One test checks that the selected marker and the card pager follow each other and
 * that the card actions work; the other swipes a card before the markers exist.
 */
package net.garnetix.catalog;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.ShadowPlayServices;
import net.garnetix.TestBackend;
import net.garnetix.activity.EntryActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static net.garnetix.catalog.CatalogScreen.text;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class CatalogMapTest {

    @Before
    public void setUp() {
        TestBackend.reset();
        MainScreen.signIn("79161234567", "secret1");
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J16: a marker per company (and one for the user), the selected one highlighted and kept in
     * step with the card pager; the card's route, book, review and write actions.
     */
    @Test
    public void catalogMap() {
        MainActivity activity = CatalogScreen.start(4).get();
        CatalogScreen.menu(activity, R.id.map);
        MapView map = markers(activity);
        ViewPager pager = activity.findViewById(R.id.company_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The first company starts selected, so its marker shows the active icon.
        assertEquals(R.drawable.icon_point_active, icon(map, 0));
        pager.setCurrentItem(1);
        // Moving to card 1 gives marker 0 its own icon back, here the VIP one, and makes marker 1
        // active.
        assertEquals(R.drawable.icon_point_vip, icon(map, 0));
        assertEquals(R.drawable.icon_point_active, icon(map, 1));
        // Clicking marker child 2 selects pager item 2, and marker 1 falls back to the plain icon.
        map.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.icon_point, icon(map, 1));

        card(pager, "Елена Кузнецова").findViewById(R.id.route_button).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        // The route opens a geo URI with the company's coordinates and name; the pattern fixes two
        // decimals of each coordinate and allows any digits after them.
        assertTrue(route.getDataString(), route.getDataString().matches("geo:0,0\\?q=55\\.70\\d*,37\\.63\\d* \\(Елена Кузнецова\\)"));
        card(pager, "Елена Кузнецова").findViewById(R.id.popup).performClick();
        CatalogScreen.popupItem(Garnetix.getStr(R.string.record));
        ShadowActivity.IntentForResult entry = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), entry.intent.getComponent().getClassName());
        // Booking from this card starts EntryActivity for a result, with master id 121.
        assertEquals(121, entry.intent.getIntExtra("master_id", 0));
        pager.setCurrentItem(0);
        card(pager, "DM Studio").findViewById(R.id.popup).performClick();
        CatalogScreen.popupItem(Garnetix.getStr(R.string.record));
        // Booking from this card shows a PreCreateEntryDialog instead of starting an activity; it
        // is dismissed so the test can go on.
        CatalogScreen.dialog(activity, "PreCreateEntryDialog").dismiss();

        card(pager, "Барбершоп «Борода»").findViewById(R.id.popup).performClick();
        CatalogScreen.popupItem(Garnetix.getStr(R.string.add_review));
        TestBackend.await(() -> activity.findFragment("AddReviewFragment") != null);
        activity.onBackPressed();
        // After back, markers() waits for the map to hold its markers again, and the pager is
        // fetched anew from that map's root view, so the card clicked belongs to the screen now
        // shown.
        ViewPager again = markers(activity).getRootView().findViewById(R.id.company_pager);
        card(again, "Барбершоп «Борода»").findViewById(R.id.popup).performClick();
        CatalogScreen.popupItem(Garnetix.getStr(R.string.write));
        TestBackend.await(() -> activity.findFragment("ChatWrapper") != null);
    }

    /**
     * J16 rule: a card swiped to before the map is ready is the company the map then selects.
     */
    @Test
    public void swipedBeforeTheMapIsReady() {
        MainActivity activity = CatalogScreen.start(4).get();
        activity.getToolbar().getMenu().performIdentifierAction(R.id.map, 0);
        // Runs main-looper tasks one at a time, only until the pager appears or the looper idles,
        // so the swipe below can happen before the map has placed its markers.
        while (activity.findViewById(R.id.company_pager) == null && !shadowOf(Looper.getMainLooper()).isIdle())
            shadowOf(Looper.getMainLooper()).runOneTask();
        ((ViewPager) activity.findViewById(R.id.company_pager)).setCurrentItem(1);
        MapView map = markers(activity);
        // Once the markers come, marker 1 is active and marker 0 is not, so the swipe decided the
        // selection.
        assertEquals(R.drawable.icon_point_vip, icon(map, 0));
        assertEquals(R.drawable.icon_point_active, icon(map, 1));
    }

    /**
     * The map once its markers are on it: the four companies and the user.
     */
    private static MapView markers(MainActivity activity) {
        // Both checks are needed: the map view exists before its markers are added as children.
        TestBackend.await(() -> activity.findViewById(R.id.map) != null && ((MapView) activity.findViewById(R.id.map)).getChildCount() == 5);
        return activity.findViewById(R.id.map);
    }

    private static int icon(MapView map, int marker) {
        // Each marker child is expected to be an ImageView; the shadow reports the resource id its
        // drawable was made from.
        return shadowOf(((ImageView) map.getChildAt(marker)).getDrawable()).getCreatedFromResId();
    }

    private static View card(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.name).equals(name)) return pager.getChildAt(i);
        throw new AssertionError("no card of " + name);
    }
}
