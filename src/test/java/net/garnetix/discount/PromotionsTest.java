/*
 * Drives the promotions screens of the main activity under Robolectric against the test backend:
 * the drawer's list, a promotion's details with its image pager and share item, the company page,
 * booking through the promotion's services, paging after an offline failure, and sharing before
 * details arrive. setUp prepares through MainScreen and starts the activity that every test and
 * helper reads views from. tearDown waits for outstanding answers after each test. Asynchronous
 * steps are bridged by TestBackend.await polling a condition. freeSlot searches a view tree for a
 * bookable time cell.
 */
package net.garnetix.discount;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.server.StoreRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    /**
     * Started anew in setUp for each test.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        MainScreen.setUp();
        activity = MainScreen.start();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * Casts without a check, so the id must name a TextView in the activity's current layout; an
     * absent view ends the test with a NullPointerException.
     */
    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Details load asynchronously, so the layout must both exist and be VISIBLE before any field
     * is read.
     */
    private void awaitDetails() {
        TestBackend.await(() -> activity.findViewById(R.id.discount_layout) != null
                && activity.findViewById(R.id.discount_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * J36: the drawer's promotions of the city, one promotion's details, its share and its
     * company.
     */
    @Test
    public void listDetailsShareAndCompany() {
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNT);
        // Waits until the list holds two rows; row 0 shows a percentage discount, row 1 a fixed
        // amount.
        RecyclerView list = MainScreen.list(activity, R.id.discount_list, 2);
        assertEquals("Скидка 20% на окрашивание", text(row(list, 0), R.id.name));
        assertEquals("-20%", text(row(list, 0), R.id.discount_value));
        assertEquals("Барбершоп «Борода»", text(row(list, 1), R.id.company_name));
        assertEquals("-200", text(row(list, 1), R.id.discount_value));

        MainScreen.click(list, 0);
        awaitDetails();
        assertEquals("Скидка 20% на окрашивание", shown(R.id.name));
        assertEquals("Окрашивание со скидкой 20% в будние дни.", shown(R.id.description));
        assertEquals("341", shown(R.id.view_count));
        // Matched with contains because the shown label has more text around the count.
        assertTrue(shown(R.id.records_count).contains("12"));
        assertEquals("DM Studio", shown(R.id.company_name));
        // Two pages in the pager come with visible dots; the company-page test expects the dots
        // GONE.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.discount_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_dots).getVisibility());

        // The share item opens a chooser that wraps an ACTION_SEND intent.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.share_discount, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must equal the link the server gives for promotion 201, the first row's
        // promotion (bookWithPromotion reads the same id from the booking intent).
        assertEquals(MainScreen.call("garnetix/shares/view/201", MainScreen.TOKEN).getJSONObject("data").getString("link"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // From the drawer's details the company button is shown and leads to the company page,
        // whose title is the company name.
        activity.findViewById(R.id.company_button).performClick();
        TestBackend.await(() -> activity.findViewById(R.id.company_layout) != null && activity.findViewById(R.id.company_layout).isShown());
        assertEquals("DM Studio", activity.getSupportActionBar().getTitle().toString());
    }

    /**
     * J36: a company page's promotion opens its details, without the link back to the company.
     */
    @Test
    public void promotionOfCompanyPage() {
        MainScreen.openCompany(activity, "Барбершоп «Борода»");
        // Pages of the company's promotions are added after loading, so the test waits for a first
        // child before clicking it.
        TestBackend.await(() -> activity.findViewById(R.id.discounts_pager) instanceof ViewPager
                && ((ViewPager) activity.findViewById(R.id.discounts_pager)).getChildCount() > 0);
        ((ViewPager) activity.findViewById(R.id.discounts_pager)).getChildAt(0).performClick();
        awaitDetails();
        assertEquals("200 ₽ на первую стрижку", shown(R.id.name));
        // Opened from its own company's page, the details hide the way back to that company.
        assertEquals(View.GONE, activity.findViewById(R.id.company_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager_dots).getVisibility());
    }

    /**
     * J36: booking with the promotion from its services: the promotion's service, a worker and a
     * time; the confirmed entry counts for the promotion on the server.
     */
    @Test
    public void bookWithPromotion() {
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNT);
        MainScreen.click(MainScreen.list(activity, R.id.discount_list, 2), 0);
        awaitDetails();
        activity.findViewById(R.id.services_button).performClick();
        RecyclerView services = MainScreen.list(activity, R.id.all_services_list, 1);
        assertEquals("Окрашивание", text(row(services, 0), R.id.service_name));
        MainScreen.click(services, 0);
        // The next action appears only after a service is chosen.
        TestBackend.await(() -> activity.findViewById(R.id.action_next) != null && activity.findViewById(R.id.action_next).isShown());
        activity.findViewById(R.id.action_next).performClick();
        // Polls with peek so the started intent is still there for getNextStartedActivity.
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent booking = shadowOf(activity).getNextStartedActivity();
        assertEquals(201, booking.getIntExtra("discount_id", 0));

        // Robolectric records the started activity without creating it, so the booking screen is
        // built from the captured intent.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, booking).setup().get();
        MainScreen.click(MainScreen.list(entry, R.id.workers_services, 2), 0);
        entry.getToolbar().getMenu().performIdentifierAction(R.id.menu_next, 0);
        // The schedule loads after the worker step, so the first free cell is awaited before it is
        // clicked.
        TestBackend.await(() -> freeSlot(entry.findViewById(android.R.id.content)) != null);
        freeSlot(entry.findViewById(android.R.id.content)).performClick();
        TestBackend.await(() -> entry.findViewById(R.id.confirm_button) != null && entry.findViewById(R.id.confirm_button).isShown());
        entry.findViewById(R.id.confirm_button).performClick();
        // A confirmed booking finishes the screen with RESULT_OK.
        TestBackend.await(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        // The details showed 12 records for promotion 201; the confirmed entry raises the server's
        // count to 13.
        assertEquals(13, (int) MainScreen.call("garnetix/shares/view/201", MainScreen.TOKEN).getJSONObject("data").getInt("records"));
    }

    /**
     * Promotions come five at a time: a page that failed offline is asked for again by the next
     * scroll.
     */
    @Test
    public void pageAfterFailure() {
        // Adds five copies of the first share with ids 211 to 215, giving 2 + 5 = 7 promotions: a
        // first page of five and a second page of two.
        JsonArray shares = StoreRows.db().getAsJsonArray("shares");
        for (int i = 1; i <= 5; i++) {
            JsonObject copy = shares.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", 210 + i);
            shares.add(copy);
        }
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNT);
        RecyclerView list = MainScreen.list(activity, R.id.discount_list, 5);
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network the drag that would load the second page fails.
        connectivity.setActiveNetworkInfo(null);
        MainScreen.drag(list, -2000);
        // Back online, a second drag asks for the failed page again; the list then holds 5 + 2 = 7
        // rows.
        connectivity.setActiveNetworkInfo(online);
        MainScreen.drag(list, -2000);
        TestBackend.await(() -> list.getAdapter().getItemCount() == 7);
    }

    /**
     * A promotion opened offline: its share waits for the details.
     */
    @Test
    public void shareBeforeDetails() {
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNT);
        RecyclerView list = MainScreen.list(activity, R.id.discount_list, 2);
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Offline before the click, so the details can't load.
        connectivity.setActiveNetworkInfo(null);
        MainScreen.click(list, 0);
        // The share item exists before the details do.
        TestBackend.await(() -> activity.getToolbar().getMenu().findItem(R.id.share_discount) != null);
        activity.getToolbar().getMenu().performIdentifierAction(R.id.share_discount, 0);
        // Sharing does nothing while the details are missing: no chooser starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Restores the network state saved before going offline.
        connectivity.setActiveNetworkInfo(online);
    }

    /**
     * A time of the schedule that can be booked: a shown cell of its grid.
     */
    private static View freeSlot(View view) {
        // A free slot is a TextView directly inside a GridLayout that is shown and enabled.
        if (view instanceof TextView && view.getParent() instanceof GridLayout && view.isShown() && view.isEnabled()) return view;
        // Depth-first, in child order: the first match wins; null when no view matches.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View slot = freeSlot(((ViewGroup) view).getChildAt(i));
                if (slot != null) return slot;
            }
        return null;
    }
}
