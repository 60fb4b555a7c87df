/*
 * Robolectric tests of a company's examples, using the same backend reset, sign-in and teardown as
 * CompanyTest. A grid fragment and a card-list fragment are located by fragment tag. The examples
 * helper waits until a fragment's list holds an exact number of items and returns that list, and
 * card scrolls to a position and waits for its view holder before finding a view in it. Likes are
 * checked both on the card's counter and on the server, through the examples list call with
 * favorites set to 1 for company 1.
 */
package net.garnetix.catalog;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.garnetix.catalog.CatalogScreen.text;
import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamplesTest {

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
     * J18: the company's examples in a grid; a tap opens them as cards at that example, where a
     * like counts, the worker opens and booking starts with the example's worker; in
     * favourites mode an unliked example leaves the list, and the grid gets the list back.
     */
    @Test
    public void examples() {
        MainActivity activity = CatalogScreen.start(4).get();
        CatalogScreen.openCompany(activity, 0);
        // The examples widget is found with CompanyTest's helper, and its first item opens the
        // grid.
        MainScreen.click(CompanyTest.widget(activity, "ExamplesWidget").findViewById(R.id.examples), 0);
        RecyclerView grid = examples(activity, "ExamplesFragment", 3);
        MainScreen.click(grid, 1);
        // Tapping grid item 1 opens the card list with all three examples, so the tapped example
        // sits at card position 1.
        RecyclerView cards = examples(activity, "ExampleListFragment", 3);
        assertEquals("Анна Смирнова", text(row(cards, 1), R.id.name));
        assertEquals("6", text(row(cards, 1), R.id.favorites_count));
        card(cards, 1, R.id.favorites_count).performClick();
        // The wait lasts until the counter goes from 6 to 7, which happens only after the like has
        // been answered.
        TestBackend.await(() -> text(row(cards, 1), R.id.favorites_count).equals("7"));
        // The favourites list holds 2 entries: the example just liked plus one that was already
        // liked in the seeded data.
        assertEquals(2, MainScreen.call("api/examples/list", Preferences.getInstance().getToken(),
                "company_id", "1", "favorites", "1").getJSONObject("data").getArray("list").size());

        card(cards, 1, R.id.entry_button).performClick();
        Intent entry = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The booking intent carries the example's worker, 101, together with the company id 1.
        assertEquals(101, entry.getIntExtra("master_id", 0));
        assertEquals(1, ((Company) entry.getParcelableExtra("beauty_shop")).getId());
        card(cards, 1, R.id.company_area).performClick();
        TestBackend.await(() -> activity.findFragment("WorkerWrapper") != null);
        activity.onBackPressed();

        // After coming back from the worker page, the card list still holds all three examples.
        RecyclerView again = examples(activity, "ExampleListFragment", 3);
        CatalogScreen.menu(activity, R.id.unfavorite);
        // Switching to favourites mode reloads the list down to the 2 liked examples.
        TestBackend.await(() -> again.getAdapter().getItemCount() == 2);
        card(again, 0, R.id.favorites_count).performClick();
        TestBackend.await(() -> again.getAdapter().getItemCount() == 1);
        activity.onBackPressed();
        // Back on the grid, it holds only the 1 example left in the favourites list.
        examples(activity, "ExamplesFragment", 1);
    }

    /**
     * J18 rule: in favourites mode, two examples unliked in a row, before the first answer, both
     * leave the list.
     */
    @Test
    public void twoUnlikedInARow() {
        MainActivity activity = CatalogScreen.start(4).get();
        CatalogScreen.openCompany(activity, 0);
        MainScreen.click(CompanyTest.widget(activity, "ExamplesWidget").findViewById(R.id.examples), 0);
        MainScreen.click(examples(activity, "ExamplesFragment", 3), 1);
        RecyclerView cards = examples(activity, "ExampleListFragment", 3);
        card(cards, 1, R.id.favorites_count).performClick();
        TestBackend.await(() -> text(row(cards, 1), R.id.favorites_count).equals("7"));
        CatalogScreen.menu(activity, R.id.unfavorite);
        TestBackend.await(() -> cards.getAdapter().getItemCount() == 2);
        // Both views are looked up before either click. This way the second unlike goes out before
        // the first answer arrives and before the rows shift.
        View first = card(cards, 0, R.id.favorites_count);
        View second = card(cards, 1, R.id.favorites_count);
        first.performClick();
        second.performClick();
        // Both examples must leave the list, ending at 0; if one removal were lost, 1 would remain
        // and the wait would never end.
        TestBackend.await(() -> cards.getAdapter().getItemCount() == 0);
        assertEquals(0, MainScreen.call("api/examples/list", Preferences.getInstance().getToken(),
                "company_id", "1", "favorites", "1").getJSONObject("data").getArray("list").size());
        // With the list empty, the fragment's message view is what is shown.
        assertEquals(View.VISIBLE, activity.findFragment("ExampleListFragment").getView().findViewById(R.id.message_view).getVisibility());
    }

    /**
     * The list of the fragment of that name, once it holds the given number of examples.
     */
    private static RecyclerView examples(MainActivity activity, String fragment, int count) {
        // The fragment, its view and its adapter count are all checked, since the fragment
        // attaches and loads asynchronously. An exact count keeps the wait going through an
        // earlier, different list.
        TestBackend.await(() -> activity.findFragment(fragment) != null && activity.findFragment(fragment).getView() != null
                && ((RecyclerView) activity.findFragment(fragment).getView().findViewById(R.id.examples)).getAdapter().getItemCount() == count);
        return activity.findFragment(fragment).getView().findViewById(R.id.examples);
    }

    private static View card(RecyclerView cards, int position, int id) {
        // A RecyclerView binds only rows near the screen, so the list scrolls first and then waits
        // for the view holder before reading the view.
        cards.scrollToPosition(position);
        TestBackend.await(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
