/*
 * Robolectric tests of the multi-company catalog on the main activity: row contents and order, the
 * online-shop card, paging as the list is scrolled, and sign-out when the backend reports an ended
 * session. Each test starts from a reset backend and waits for pending answers at the end.
 */
package net.garnetix.catalog;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.data.Api;
import net.garnetix.dmstudio.BuildConfig;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static net.garnetix.catalog.CatalogScreen.text;
import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J14: without a chosen city the catalog holds the country's companies, the VIP one first;
     * the online-shop card of a build that has a shop opens it; a card opens the company page.
     */
    @Test
    public void catalog() {
        String shop = Api.INSTANCE.getMain() + "pages/dm_studio";
        // Sets the global config before the activity starts, so the catalog sees the shop link and
        // shows the card.
        Garnetix.config = new Config.Builder().appID("garnetix.dmstudio").version(BuildConfig.VERSION_NAME)
                .versionCode(BuildConfig.VERSION_CODE).mainActivityClass(MainActivity.class)
                .pushTag(BuildConfig.APPLICATION_ID + ".PUSH").string("garnetix.dmstudio").onlineShopLink(shop).build();
        MainActivity activity = CatalogScreen.start(4).get();
        RecyclerView list = CatalogScreen.list(activity);
        // Row 0 is the VIP company, ahead of the others.
        assertEquals("DM Studio", text(row(list, 0), R.id.name));
        assertEquals("Парикмахерская, Ногтевой сервис", text(row(list, 0), R.id.categories));
        assertEquals("Барбершоп «Борода»", text(row(list, 1), R.id.name));
        assertEquals("Москва, ул. Арбат, 5", text(row(list, 1), R.id.address));
        // The rating reads as the score followed by the review count in brackets.
        assertEquals("5 (1)", text(row(list, 1), R.id.rating));
        assertEquals("Салон «Невский»", text(row(list, 3), R.id.name));

        View card = activity.findViewById(R.id.online_shop_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shop, browser.getDataString());

        CatalogScreen.openCompany(activity, 1);
        // Opening a company page sets the toolbar title to that company's name.
        assertEquals("Барбершоп «Борода»", CatalogScreen.title(activity));
    }

    /**
     * Pages of 50: the VIP companies come with the first page only, and scrolling to its end
     * appends the next page.
     */
    @Test
    public void paging() {
        // Adds sixty copies of company 2, so the catalog has 4 + 60 = 64 companies.
        TestBackend.server().copyCompany(2, 60);
        // The first page holds 51 rows: 50 companies and the VIP one.
        MainActivity activity = CatalogScreen.start(51).get();
        RecyclerView list = CatalogScreen.list(activity);
        // The config here has no shop link set by this test, and the card is expected to stay
        // gone.
        assertEquals(View.GONE, activity.findViewById(R.id.online_shop_card).getVisibility());
        // Scrolling to position 50, the last row of the first page, loads the next page.
        list.scrollToPosition(50);
        // 64 rows in all: the 14 appended rows bring the total to every company once, so the VIP
        // one is not repeated.
        TestBackend.await(() -> list.getAdapter().getItemCount() == 64);
        assertEquals("DM Studio", text(row(list, 0), R.id.name));
        assertEquals("Барбершоп «Борода» 60", text(row(list, 63), R.id.name));
    }

    /**
     * A session that has ended elsewhere (error 666) signs the user out: the drawer offers
     * sign-in again.
     */
    @Test
    public void endedSessionSignsOut() {
        MainScreen.signIn("79161234567", "secret1");
        // Ends the session on the backend directly, so the token kept in preferences is no longer
        // valid.
        MainScreen.call("login/auth/user/logout", Preferences.getInstance().getToken());
        // A new activity, whose requests with the dead token sign the user out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = activity.findViewById(R.id.navigation_list);
        // The drawer's first row becomes the login entry once the user is signed out.
        TestBackend.await(() -> text(row(drawer, 0), R.id.main_text).equals(Garnetix.getStr(R.string.login)));
        assertFalse(Preferences.getInstance().isUserAuthenticated());
    }
}
