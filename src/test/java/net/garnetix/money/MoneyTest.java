/*
 * Robolectric tests that walk the main activity through the drawer's bonuses, balance and
 * discounts screens against the test backend, reading row texts and following taps into
 * operations, paging, booking and company pages. Before each test, MainScreen.setUp prepares
 * shared state, and each test then starts its own activity with MainScreen.start. After each test,
 * tearDown waits for pending backend answers. Two helpers serve the tests: amount evens out the
 * spaces a locale puts inside numbers, and companyPage waits for the company page and checks its
 * title. listsEmptiedMeanwhile edits the backend's stored user while a screen opened from a list
 * is still shown.
 */
package net.garnetix.money;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.model.Company;
import net.garnetix.server.StoreRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    @Before
    public void setUp() {
        // Runs the shared screen setup before every test, so each test starts its activity from
        // the same prepared backend.
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        // Waits until the test backend has answered the requests still pending before the next
        // test begins.
        TestBackend.awaitAnswers();
    }

    /**
     * J28: the drawer's bonuses show a card per company; a card opens its operations; "book" on a
     * card leads through the company's booking choice to the booking screen.
     */
    @Test
    public void bonuses() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.BONUSES);
        // Waits for the bonuses list to hold two rows, one card per company; the checks below read
        // rows 0 and 1.
        RecyclerView cards = MainScreen.list(activity, R.id.rv_bonuses, 2);
        assertEquals("DM Studio", text(row(cards, 0), R.id.tv_name));
        assertEquals("350 ₽", text(row(cards, 0), R.id.tv_price));
        assertEquals("120 ₽", text(row(cards, 1), R.id.tv_price));

        // Tapping the first card opens that company's operations.
        MainScreen.click(cards, 0);
        RecyclerView operations = MainScreen.list(activity, R.id.rv_operations, 2);
        assertEquals("Начисление за визит", text(row(operations, 0), R.id.tv_description));
        assertEquals("+75", text(row(operations, 0), R.id.tv_sum));
        // The cashback column pairs the paid sum with the rate, and 1500 at 5% gives the +75 shown
        // above: 1500 × 0.05 = 75.
        assertEquals("1500 ₽ / 5%", text(row(operations, 0), R.id.tv_cashback));
        assertEquals("-100", text(row(operations, 1), R.id.tv_sum));

        activity.onBackPressed();
        RecyclerView again = MainScreen.list(activity, R.id.rv_bonuses, 2);
        // After going back the list is bound again, so the second card's view holder may not exist
        // yet; the test waits before reaching into it.
        TestBackend.await(() -> again.findViewHolderForAdapterPosition(1) != null);
        again.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_entry).performClick();
        // Both conditions are needed because the dialog fragment can be found before its dialog
        // has been created.
        TestBackend.await(() -> activity.findFragment("PreCreateEntryDialog") != null
                && ((DialogFragment) activity.findFragment("PreCreateEntryDialog")).getDialog() != null);
        ((DialogFragment) activity.findFragment("PreCreateEntryDialog")).getDialog()
                .findViewById(R.id.by_service_button).performClick();
        // The booking screen is started for a result, so it is read from the started-for-result
        // queue and not from the plain started activities.
        ShadowActivity.IntentForResult booking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), booking.intent.getComponent().getClassName());
        // The request code and the "beauty_shop" extra are checked as the booking intent carries
        // them; company id 2 belongs to the second card that was tapped.
        assertEquals(2002, booking.requestCode);
        assertEquals(2, ((Company) booking.intent.getParcelableExtra("beauty_shop")).getId());
    }

    /**
     * J29: the drawer's balance shows the company's deposit; it opens the operations, whose menu
     * opens the company page.
     */
    @Test
    public void balance() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.BALANCE);
        RecyclerView balances = MainScreen.list(activity, R.id.rv_balance, 1);
        assertEquals("DM Studio", text(row(balances, 0), R.id.tv_name));
        assertEquals("1 500 ₽", amount(row(balances, 0), R.id.tv_price));

        MainScreen.click(balances, 0);
        RecyclerView operations = MainScreen.list(activity, R.id.rv_operations, 2);
        assertEquals("Оплата услуг", text(row(operations, 0), R.id.tv_description));
        assertEquals("-500", text(row(operations, 0), R.id.tv_sum));
        assertEquals("+2 000", amount(row(operations, 1), R.id.tv_sum));

        // Fires the toolbar menu item directly, with no menu opened, and it leads to the company
        // page.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_operation, 0);
        companyPage(activity, "DM Studio");
    }

    /**
     * J30: the drawer's discounts show the user's discount per company; a row opens the company.
     */
    @Test
    public void discounts() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNTS);
        RecyclerView discounts = MainScreen.list(activity, R.id.rv_discounts, 2);
        assertEquals("10%", text(row(discounts, 0), R.id.tv_discount));
        assertEquals("Барбершоп «Борода»", text(row(discounts, 1), R.id.tv_name));
        assertEquals("5%", text(row(discounts, 1), R.id.tv_discount));

        MainScreen.click(discounts, 1);
        companyPage(activity, "Барбершоп «Борода»");
    }

    /**
     * Operations come in pages of 40; scrolling to the end of the first loads the rest once.
     */
    @Test
    public void operationsPaging() {
        // The server copies an operation 44 times. The 2 original operations plus 44 copies make
        // the 46 rows counted below.
        TestBackend.server().copyOperation(1, 0, 44);
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.BONUSES);
        MainScreen.click(MainScreen.list(activity, R.id.rv_bonuses, 2), 0);
        // The first page stops at 40 rows, and row 39 is the last one loaded.
        RecyclerView operations = MainScreen.list(activity, R.id.rv_operations, 40);
        assertEquals("Начисление за визит 39", text(row(operations, 39), R.id.tv_description));

        // Scrolling to the last loaded row, index 39, asks for the next page.
        operations.scrollToPosition(39);
        // 46 rows means the remaining 6 arrived after the first 40.
        MainScreen.list(activity, R.id.rv_operations, 46);
        assertEquals("Начисление за визит 44", text(row(operations, 44), R.id.tv_description));
        // The last row is the second original operation, which sorts after all the numbered
        // copies.
        assertEquals("Списание за визит", text(row(operations, 45), R.id.tv_description));
    }

    /**
     * J28-J30: a list that the server empties while a screen opened from one of its rows is shown
     * shows no rows, only its empty label, on return to it.
     */
    @Test
    public void listsEmptiedMeanwhile() {
        MainActivity activity = MainScreen.start();
        // The first stored user's record is held live, so the arrays replaced below change what
        // the server answers next.
        JsonObject katya = StoreRows.db().getAsJsonArray("users").get(0).getAsJsonObject();
        MainScreen.openDrawerItem(activity, DrawerActivity.BALANCE);
        MainScreen.click(MainScreen.list(activity, R.id.rv_balance, 1), 0);
        MainScreen.list(activity, R.id.rv_operations, 2);
        // Balances are emptied while the operations screen is still on top, so only the return to
        // the list can pick up the change.
        katya.add("balances", new JsonArray());
        activity.onBackPressed();
        // Expects zero rows, so the list reloads on return rather than keeping its old row.
        MainScreen.list(activity, R.id.rv_balance, 0);

        MainScreen.openDrawerItem(activity, DrawerActivity.BONUSES);
        MainScreen.click(MainScreen.list(activity, R.id.rv_bonuses, 2), 0);
        MainScreen.list(activity, R.id.rv_operations, 2);
        katya.add("bonuses", new JsonArray());
        activity.onBackPressed();
        MainScreen.list(activity, R.id.rv_bonuses, 0);

        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNTS);
        MainScreen.click(MainScreen.list(activity, R.id.rv_discounts, 2), 1);
        companyPage(activity, "Барбершоп «Борода»");
        katya.add("discounts", new JsonArray());
        activity.onBackPressed();
        MainScreen.list(activity, R.id.rv_discounts, 0);
        // With no rows, the empty label must show as well.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    /**
     * An amount as shown, its thousands apart by a plain space (the locale's may be a no-break one).
     */
    private static String amount(View row, int id) {
        // Both U+00A0 and U+202F become a plain space, so one expected string matches either
        // locale form.
        return text(row, id).replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    /**
     * The company page, once it shows the company.
     */
    static void companyPage(MainActivity activity, String name) {
        // The layout may exist before it is shown, so the wait checks both presence and visibility
        // before the title is compared.
        TestBackend.await(() -> activity.findViewById(R.id.company_layout) != null
                && activity.findViewById(R.id.company_layout).getVisibility() == View.VISIBLE);
        assertEquals(name, activity.getSupportActionBar().getTitle().toString());
    }
}
