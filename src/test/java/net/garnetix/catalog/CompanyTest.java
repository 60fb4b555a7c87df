/*
 * Robolectric tests of the company page that the catalog opens, run against the in-process
 * TestBackend. Each test resets the backend and signs in before it starts, and the teardown calls
 * TestBackend.awaitAnswers before the next test resets it. Tests drive the page through clicks and
 * TestBackend.await polls, then compare view text with the backend's seeded data. Started
 * activities are read from the Robolectric shadow, which records intents instead of launching
 * them. The static widgets and widget helpers reach the page's dashboard items through the
 * company_widgets adapter, and ExamplesTest uses them as well.
 */
package net.garnetix.catalog;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.DashboardAdapter;
import net.garnetix.chat.MainScreen;
import net.garnetix.data.Api;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.company.DashboardWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.catalog.CatalogScreen.text;
import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    @Before
    public void setUp() {
        // Reset comes before sign-in so the session is made against the state each test starts
        // from. deleteOwnReview removes a review on the server, so without a reset that change
        // would carry into later tests.
        TestBackend.reset();
        MainScreen.signIn("79161234567", "secret1");
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J17: the header, the user's bonus and balance block and the widgets in the order of the
     * server's keys; book (how-to-book dialog → booking), call (the phone → the dialer), map
     * and write.
     */
    @Test
    public void companyPage() {
        // The company is picked by catalog row, so row 0 here and row 1 in deleteOwnReview stand
        // for whichever companies the backend lists in those positions.
        MainActivity activity = CatalogScreen.start(4).get();
        CatalogScreen.openCompany(activity, 0);
        assertEquals("DM Studio", CatalogScreen.title(activity));
        assertEquals("Москва, ул. Тверская, 12", text(activity, R.id.worker_address));
        // Value and label share one TextView, split by a newline, so the expected string is built
        // from the same resource the app uses.
        assertEquals("350\n" + activity.getString(R.string.company_my_bonuses), text(activity, R.id.tv_bonus));
        assertEquals(activity.getString(R.string.before) + " 5%\n" + activity.getString(R.string.company_my_cashback),
                text(activity, R.id.tv_cashback));
        List<String> tags = new ArrayList<>();
        // Tags are collected in adapter order, so the next assertion checks the order of the
        // widgets as well as which ones appear.
        for (DashboardWidget widget : widgets(activity)) tags.add(widget.getTag());
        assertEquals(Arrays.asList("DiscountsWidget", "ServicesWidget", "WorkersWidget", "DescriptionWidget",
                "CertificatesWidget", "InteriorWidget", "ExamplesWidget", "ReviewsWidget", "LinksWidget"), tags);

        activity.findViewById(R.id.record_button).performClick();
        // The how-to-book dialog is found by fragment tag, and its by-service button is what
        // starts the booking activity.
        CatalogScreen.dialog(activity, "PreCreateEntryDialog").findViewById(R.id.by_service_button).performClick();
        // The intent is taken from the shadow's record of startActivityForResult, because
        // Robolectric does not launch the activity.
        Intent entry = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(1, ((Company) entry.getParcelableExtra("beauty_shop")).getId());

        activity.findViewById(R.id.call_button).performClick();
        // The call button first offers the company's numbers in a popup. Picking one opens a
        // confirm dialog that repeats the number, and only its confirm button starts the dialer.
        CatalogScreen.popupItem("+7 495 123-45-67");
        Dialog call = CatalogScreen.dialog(activity, "CallDialog");
        assertEquals("+7 495 123-45-67", text(call.findViewById(R.id.message), R.id.message));
        call.findViewById(R.id.turn_on_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as the URI's scheme-specific part, so the scheme
        // prefix is left out of the comparison.
        assertEquals("+7 495 123-45-67", dial.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.map_button).performClick();
        // The map is attached asynchronously, so the wait lasts until the MapView exists and holds
        // its single child view, and only then is the title checked.
        TestBackend.await(() -> activity.findViewById(R.id.mapBig) != null && ((MapView) activity.findViewById(R.id.mapBig)).getChildCount() == 1);
        assertEquals(Garnetix.getStr(R.string.map), CatalogScreen.title(activity));
        activity.onBackPressed();
        // After going back, the page is restored without blocking, so the write button is clicked
        // only once it is shown again.
        TestBackend.await(() -> activity.findViewById(R.id.write_button) != null && activity.findViewById(R.id.write_button).isShown());
        activity.findViewById(R.id.write_button).performClick();
        // Only the chat wrapper fragment's arrival is checked here; the chat's behaviour is
        // covered by ChatTest.
        TestBackend.await(() -> activity.findFragment("ChatWrapper") != null);
    }

    /**
     * J17 in a single-company app, a private worker's: the start opens the page (drawer kept),
     * and booking goes straight to the worker's schedule.
     */
    @Test
    public void singleCompanyApp() {
        // The server is set with serveOnly(3) before the activity is built, so the app's own start
        // flow decides which screen comes first.
        TestBackend.server().serveOnly(3);
        // The activity is built directly instead of through CatalogScreen.start, since the start
        // path is what this test checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> CatalogScreen.shows(activity, R.id.company_layout));
        assertTrue(activity.isSingle() && activity.getDrawerFragment().isEnabled());
        assertEquals(Garnetix.getStr(R.string.individual_worker), text(activity, R.id.schedule));
        activity.findViewById(R.id.record_button).performClick();
        // There is no dialog step here. The first started activity already carries master_id 121,
        // and a missing extra would read as the default 0 and fail.
        assertEquals(121, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("master_id", 0));
    }

    /**
     * J17: the user's own review deleted from the company page leaves the store and takes its
     * stars out of the page's rating and of the catalog's.
     */
    @Test
    public void deleteOwnReview() {
        MainActivity activity = CatalogScreen.start(4).get();
        CatalogScreen.openCompany(activity, 1);
        DashboardWidget reviews = widget(activity, "ReviewsWidget");
        assertEquals("5", text(reviews, R.id.rating));
        // The delete icon exists only once the reviews have loaded, so the wait covers both lookup
        // and visibility before the click.
        TestBackend.await(() -> reviews.findViewById(R.id.iv_delete) != null && reviews.findViewById(R.id.iv_delete).isShown());
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.iv_delete).getVisibility());
        reviews.findViewById(R.id.iv_delete).performClick();
        CatalogScreen.dialog(activity, "DeleteDialog").findViewById(R.id.turn_on_button).performClick();
        // The review pager going GONE marks the moment the widget has no reviews left, and after
        // that the page rating reads 0.
        TestBackend.await(() -> reviews.findViewById(R.id.reviews_pager).getVisibility() == View.GONE);
        assertEquals("0", text(reviews, R.id.rating));
        // The server is checked directly with the stored token, so the test does not depend on the
        // app's own view of the list for company 2.
        assertEquals(0, MainScreen.call("api/reviews/list/2", Preferences.getInstance().getToken())
                .getJSONObject("data").getArray("myReviews").size());
        activity.onBackPressed();
        TestBackend.await(() -> CatalogScreen.list(activity) != null);
        // The catalog row shows rating and count as "0 (0)", so going back must show values from
        // after the deletion.
        assertEquals("0 (0)", text(row(CatalogScreen.list(activity), 1), R.id.rating));
    }

    /**
     * A company page that fails to load offline shows the error with Retry, which loads it once
     * the connection is back.
     */
    @Test
    public void failedLoadRetry() {
        MainActivity activity = CatalogScreen.start(4).get();
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // The current network info is saved before it is cleared, because the shadow only reports
        // offline while the active info is null and the saved object is what restores it.
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        MainScreen.click(CatalogScreen.list(activity), 0);
        TestBackend.await(() -> CatalogScreen.shows(activity, R.id.error_view));
        // Going offline must produce both the error view and a toast with the error_0 text.
        assertEquals(Garnetix.getStr(R.string.error_0), ShadowToast.getTextOfLatestToast());
        connectivity.setActiveNetworkInfo(online);
        // Retry is pressed only after the network is restored; pressing it while still offline
        // would lead back to the error view.
        activity.findViewById(R.id.retry_button).performClick();
        TestBackend.await(() -> CatalogScreen.shows(activity, R.id.company_layout));
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
    }

    /**
     * J20: a company link opens in the in-app web view (toolbar hidden); a worker's
     * description opens as the full text.
     */
    @Test
    public void linkAndFullText() {
        MainActivity activity = CatalogScreen.start(4).get();
        CatalogScreen.openCompany(activity, 0);
        MainScreen.click(widget(activity, "LinksWidget").findViewById(R.id.links), 0);
        TestBackend.await(() -> activity.findViewById(R.id.web_view) != null);
        WebView page = activity.findViewById(R.id.web_view);
        // The expected URL is built from Api.INSTANCE.getMain(), so the check does not hard-code
        // the server address.
        assertEquals(Api.INSTANCE.getMain() + "pages/dm_studio", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, activity.getToolbar().getVisibility());
        activity.onBackPressed();
        // The toolbar is hidden while the web view shows and must come back after back is pressed.
        TestBackend.await(() -> activity.getToolbar().getVisibility() == View.VISIBLE);

        // Tapping the first worker opens that worker's page, where the description button shows
        // only after loading.
        MainScreen.click(widget(activity, "WorkersWidget").findViewById(R.id.workers), 0);
        TestBackend.await(() -> activity.findViewById(R.id.description_button) != null
                && activity.findViewById(R.id.description_button).isShown());
        activity.findViewById(R.id.description_button).performClick();
        TestBackend.await(() -> activity.findViewById(R.id.text) != null);
        assertEquals("Стаж 8 лет, сложное окрашивание.", text(activity, R.id.text));
        assertEquals(Garnetix.getStr(R.string.full_description), CatalogScreen.title(activity));
    }

    static List<DashboardWidget> widgets(MainActivity activity) {
        // This depends on the company_widgets list using a DashboardAdapter; any other adapter
        // would throw ClassCastException here.
        return ((DashboardAdapter) ((RecyclerView) activity.findViewById(R.id.company_widgets)).getAdapter()).getItems();
    }

    static DashboardWidget widget(MainActivity activity, String tag) {
        // The first widget whose tag matches is returned. When none matches, the AssertionError
        // names the missing tag instead of returning null and failing later.
        for (DashboardWidget widget : widgets(activity)) if (widget.getTag().equals(tag)) return widget;
        throw new AssertionError("no " + tag);
    }
}
