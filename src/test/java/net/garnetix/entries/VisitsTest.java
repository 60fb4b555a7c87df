/*
 * Checks the start screen's recent visits for a returning signed-in user, and the start screen
 * being left while its visits are still loading. setUp resets the test backend and tearDown waits
 * for pending answers. signedInBefore runs a first launch to its end, signs in and stores the
 * started flag and a city, so the next StartActivity shows visits. recentVisits writes a review
 * and checks both the list and the server's counts. leftBeforeVisits holds requests in a paused
 * executor so the answer is handled only after the activity is destroyed.
 */
package net.garnetix.entries;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.StartActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J27: the start of a returning signed-in user shows the visits of the last month, the one not
     * reviewed yet with a review button; the review written, that visit leaves the list and the
     * other stays.
     */
    @Test
    public void recentVisits() {
        signedInBefore();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Two visits: only the first, not reviewed yet, shows the review button.
        RecyclerView visits = MainScreen.list(start, R.id.visits, 2);
        assertEquals("DM Studio", text(row(visits, 0), R.id.beauty_shop_name));
        assertEquals(View.VISIBLE, row(visits, 0).findViewById(R.id.add_review_button).getVisibility());
        assertEquals("Барбершоп «Борода»", text(row(visits, 1), R.id.beauty_shop_name));
        assertEquals(View.GONE, row(visits, 1).findViewById(R.id.add_review_button).getVisibility());

        // Clicks through the bound view holder at position 0 once the list has laid it out.
        TestBackend.await(() -> visits.findViewHolderForAdapterPosition(0) != null);
        visits.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_review_button).performClick();
        TestBackend.await(() -> start.findViewById(R.id.send_button) != null);
        ((RatingBar) start.findViewById(R.id.rating_bar)).setRating(5);
        ((EditText) start.findViewById(R.id.review_edit)).setText("Спасибо, всё понравилось!");
        start.findViewById(R.id.send_button).performClick();

        // After sending, the reviewed visit leaves the list and the screen stays open.
        RecyclerView left = MainScreen.list(start, R.id.visits, 1);
        assertEquals("Барбершоп «Борода»", text(row(left, 0), R.id.beauty_shop_name));
        assertFalse(start.isFinishing());
        // On the server no visit of the last month is left without a review; both now have one.
        JSON lastVisits = MainScreen.call("api/company/lastvizits", MainScreen.TOKEN).getJSONObject("data");
        assertEquals(0, lastVisits.getArray("withoutReviewLastMonth").size());
        assertEquals(2, lastVisits.getArray("withReviewLastMonth").size());
    }

    /**
     * Back pressed while the visits load, her session having ended elsewhere: the main screen
     * opens, and the late error (666) leaves the closed screen be.
     */
    @Test
    public void leftBeforeVisits() {
        signedInBefore();
        // Ends the stored session on the server, so the start screen's requests fail.
        MainScreen.call("login/auth/user/logout", Preferences.getInstance().getToken());
        PausedExecutorService requests = new PausedExecutorService();
        // AsyncTask work goes to this executor and runs only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        try {
            ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
            // The visits fragment is shown and its request queued, not yet run.
            TestBackend.await(() -> controller.get().findFragment("VisitFragment") != null && requests.hasQueuedTasks());
            controller.get().onBackPressed();
            assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            // The activity is destroyed before the held requests run, so their error reaches a
            // closed screen.
            controller.pause().stop().destroy();
            while (requests.runAll() > 0) TestBackend.await(() -> true);
        } finally {
            // Restores the default executor even if an assertion fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /**
     * The first launch stores the phone codes and leads to sign-in; Katya signs in, the main
     * screen runs and she picks her city there.
     */
    private static void signedInBefore() {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The first launch finishes itself on its way to sign-in.
        TestBackend.await(first::isFinishing);
        MainScreen.signIn("79161234567", "secret1");
        Preferences.getInstance().setStarted(true);
        Preferences.getInstance().setCity(new SimpleItem(1, "Москва"));
    }
}
